package com.pritefen.asnap;

import com.android.ddmlib.IDevice;

final class DeviceMonitorThread extends Thread
{
	private asnap app;
	private volatile boolean running;
	private asnap owner;
	private volatile boolean finished;
	private IDevice device;
	private boolean singleShot;
	
	/**
	 * @param application - application used to download the license for the device
	 * @param device - device to monitor the API level of
	 * @param notify - UI object to reload once the device changes
	 * @param singleShot - whether to try once or keep trying forever until told to stop
	 */
	DeviceMonitorThread(asnap application,IDevice device,asnap notify,boolean singleShot)
	{
		super();
		this.app=application;
		this.device=device;
		this.singleShot= singleShot;
		running= true;
		owner= notify;
		finished= false;		
		// Construction alone starts monitoring; callers never call start themselves.
		this.start();
	}
	
	/**
	 * Blocks the caller, polling every 100 ms, until run sets finished. The interrupt cuts short
	 * the sleep between passes.
	 */
	public final void quit()
	{
		running= false;
		interrupt();
		try
		{
			while (!finished)
			{
				Thread.sleep(100);
			}
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
	}
	
	
	public final void run()
	{
		/*
		 * Amount of time to sleep before trying again to see if the device is ready
		 */
    	long interval= 5 * 1000;
    	long times=0;
    	
    	//see if the API level has been updated yet, and if so, relaunch the UI
    	
    	do
    	{
			try 
			{				
				app.downloadLicense(device.getSerialNumber());
				
				// Example: after passes 100, 200 and 300 the wait grows from 5 to 10, 15 and 20
				// seconds. It never shrinks.
				times++;
				if(times%100==0)
				{
					/*
					 * Every 100 times, try to be nicer to the system
					 * and slowly scale it back
					 */
					interval+=5*1000;
				}
				if(asnap.updateDevice(owner, device.getSerialNumber(), owner.getApiLevel(device.getSerialNumber())))
				{
					asnap.relaunch(owner);
				}
			} 

			catch (Throwable th) 
			{
	            //something went wrong, which is out of our control.
	            break;
			}

			if(singleShot||(!running))
			{
				//we've been told to try only once, or to stop, and thus should exit
				break;
			}
			try
			{
				sleep(interval);
			}
			catch(InterruptedException ie)
			{
				//thread woke up early, guess we should stop waiting
				break;
			}	
    	}
    	while (running);
		// Reached on every way out of the loop, including each break, so quit always gets
		// released.
		finished = true;
	}
}
