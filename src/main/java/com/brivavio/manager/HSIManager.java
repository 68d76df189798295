/*
 * Runs one weigh-then-scan cycle per item by tying together the camera, decoder, transporter,
 * weight and exposure managers. Weight readings arrive through onDataCallback into weightQueue,
 * and camera frames arrive through onFrameCallback into frameQueue. A worker thread waits for a
 * steady weight, sets enableDecode to let frames in, decodes one frame and may save it as a PNG.
 * It then posts the result through the handler to the CompleteCallback, turns the transporter and
 * clears both queues. close stops the worker with a dummy weight and frame, joins it, then closes
 * every device.
 */
package com.brivavio.manager;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceView;

import com.briderex.decoder.SymbologyID;
import com.brivavio.bean.CommodityInfo;
import com.brivavio.callback.CompleteCallback;
import com.brivavio.callback.FrameCallback;
import com.brivavio.callback.WeightCallback;
import com.brivavio.utils.ImageUtils;
import com.brivavio.utils.BrivavioLog;

import java.util.concurrent.ArrayBlockingQueue;

public class HSIManager implements FrameCallback, WeightCallback
{
	private boolean enableTransporter = true;
	private boolean enableWeight = true;
	private boolean enableDecode = false;
	
	private static HSIManager instance = null;
	private CameraManager cameraManager;
	private DecoderManager decoderManager;
	private TransporterManager transporterManager;
	private WeightManager weightManager;
	private ExposureManager exposureManager;
	
	private byte[] cameraBuffer;
	/**
	 * Small fixed capacities make offer drop new items when a queue is full, so the camera and
	 * weight callbacks never block.
	 */
	private static ArrayBlockingQueue<byte[]> frameQueue = new ArrayBlockingQueue<byte[]>(3, true);
	private static ArrayBlockingQueue<String> weightQueue = new ArrayBlockingQueue<String>(5, true);
	
	/**
	 * Set by close; the worker and the surface-wait thread read it to end their loops.
	 */
	private boolean mStopWorkThread = false;
	private static Thread mDecodeThread = null;
	
	private int width;
	private int height;
	private CompleteCallback completeCallback = null;
	
	/**
	 * 1 saves each decoded frame as a PNG; any other value skips saving.
	 */
	private int saveImage = 1;
	
	private Context context;
	/**
	 * Static lock that serialises open and close.
	 */
	private static final Object mLocker = new Object();
	
	public static HSIManager getInstance(Context context, SurfaceView surfaceView)
	{
		if (instance == null)
		{
			instance = new HSIManager(context, surfaceView);
		}
		
		return instance;
	}
	
	private HSIManager(Context context, SurfaceView surfaceView)
	{
		BrivavioLog.trace();
		
		this.context = context;
		if (cameraManager == null)
		{
			cameraManager = CameraManager.getInstance(context, surfaceView);	
		}
		
		if (decoderManager == null)
		{
			decoderManager = DecoderManager.getInstance(context);
		}		
		
		if (transporterManager == null)
		{
			transporterManager = TransporterManager.getInstance();
		}		
		
		if (weightManager == null)
		{
			weightManager = WeightManager.getInstance();
		}
		
		if (exposureManager == null)
		{
			exposureManager  = ExposureManager.getInstance();
		}
	}
	
	/**
	 * Returns true once the decoder and camera open, even while the preview still waits for a
	 * surface; the camera is tried only if the decoder opens, and the exposure device is opened in
	 * every case.
	 */
	public boolean open(int width, int height)
	{
		BrivavioLog.trace();
		
		synchronized (mLocker)
		{
			this.width = width;
			this.height = height;
			
			IndicatorLampManager.redOn(true);
			cameraBuffer = new byte[width * height * 3 / 2];
			// The transporter and weight open results become the enable flags, so a device that
			// fails to open drops its step from the cycle.
			enableTransporter = transporterManager.open();
			
			enableWeight = weightManager.open();
			if (enableWeight)
			{
				weightManager.setWeightCallback(this);
			}
			
			mStopWorkThread = false;
			boolean ret = false;
			
			if (decoderManager.open(width, height) && cameraManager.openCamera(width, height))
			{	
                if (cameraManager.isSurfaceCreate())
	            {
		            BrivavioLog.d("SurfaceCreate is create");
		            
					if (!cameraManager.startPreview())
					{
						cameraManager.reopenCamera();
					}
					cameraManager.setFrameCallback(this);
					
					// The thread field is static, so only one worker runs until close resets it.
					if (mDecodeThread == null) 
					{
						mDecodeThread = new Thread(workRunnable);
						mDecodeThread.start();
					}
	            }
	            else
				{	
		            BrivavioLog.d("SurfaceCreate is not create");
					// wait up to about 3 seconds for the surface, then start preview on the handler
					new Thread(new Runnable() 
					{		
						@Override
						public void run() 
						{						
							try 
							{
								for (int i=0; i<300; i++)
								{
									Thread.sleep(10);
									
									// Stops early if close has run; after 300 tries it gives up
									// and leaves the preview unstarted.
									if (cameraManager.isSurfaceCreate() && !mStopWorkThread)
									{
										handler.sendEmptyMessage(0);	
										return;
									}
								}	
							} 
							catch (InterruptedException e)
							{				
								e.printStackTrace();
							}										
						}
					}).start();		
				}
                ret = true;
			}
            exposureManager.open();
			return  ret;
		}
	}
	
	public void close()
	{
		BrivavioLog.trace();
		
		synchronized (mLocker)
		{
			try 
			{
				// With wait cleared, the worker skips the steady-weight loop once the dummy weight
				// below wakes it.
				wait = false;
				completeCallback = null;
				IndicatorLampManager.redOn(false);
				
				mStopWorkThread = true;
				BrivavioLog.d("wait work runnable");
				
				// The dummy weight and frame wake a worker blocked in take(), so it can reach the
				// loop condition and exit before join returns.
				weightQueue.offer("00.00");
				frameQueue.offer(cameraBuffer);
				
				if (mDecodeThread != null)
				{
					mDecodeThread.join();
				}		
				
			} 
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
			finally
			{
				// Reset even if join was interrupted, so the next open starts a new worker.
				mDecodeThread = null;
			}
					
			decoderManager.close();
			cameraManager.stopPreview();
			cameraManager.closeCamera();
			weightManager.close();	
			transporterManager.close();	
			exposureManager.close();
			
			// Drops leftover readings and frames, the dummy one included, so the next session does
			// not start from old ones.
			weightQueue.clear();
			frameQueue.clear();
		}
	}
	
	public int setProperty(int id, int value)
	{	
		BrivavioLog.trace();
		
		try
		{
			int ret = -1;
			switch (id)
			{
				// The exposure write succeeds only when the value read back from register 0x3501
				// equals the one written.
				case SymbologyID.EXPOSURE:
					exposureManager.write(value);
					ret = (value == exposureManager.read() ? 1 : -1);
					break;
				case SymbologyID.SAVE_IMAGE:
					saveImage = value;
					ret = 1;
					break;
				case SymbologyID.DECODE_NUM:
					ret = decoderManager.setMaxDecodeNum(value);
					break;
				default:
					ret = decoderManager.setProperty(id, value);
					break;
			}
			
			return ret;
		}
		catch (Exception e)
		{
			BrivavioLog.e(e);
			return -1;
		}
	}
	
	public int getProperty(int id)
	{
		BrivavioLog.trace();
		BrivavioLog.d("id:" + id);
		
		try
		{
			int ret = -1;
			switch (id)
			{
				case SymbologyID.EXPOSURE:
					ret = exposureManager.read();
					break;
				case SymbologyID.SAVE_IMAGE:
					ret = saveImage;
					break;
				case SymbologyID.DECODE_NUM:
					ret = decoderManager.getMaxDecodeNum();
					break;
				default:
					ret = decoderManager.getProperty(id);
					break;
			}
			
			return ret;
		}
		catch (Exception e)
		{
			BrivavioLog.e(e);
			return -1;
		}
	}
	
	/**
	 * Drops every manager singleton and this one; devices are released only by close().
	 */
	public static void destroyInstance()
	{
		CameraManager.destroyInstance();
		DecoderManager.destroyInstance();
		WeightManager.destroyInstance();	
		TransporterManager.destroyInstance();
		ExposureManager.destoryInstance();
		
		if (instance != null)
		{
			instance = null;
		}
	}
	
	public boolean isEnableTransporter()
	{
		return enableTransporter;
	}

	public void setEnableTransporter(boolean enableTransporter) 
	{
		this.enableTransporter = enableTransporter;
	}

	public boolean isEnableWeight()
	{
		return enableWeight;
	}

	public void setEnableWeight(boolean enableWeight) 
	{
		this.enableWeight = enableWeight;
	}
	
	public void setCompleteCallback(CompleteCallback completeCallback)
	{
		this.completeCallback = completeCallback;
	}

	@Override
	public void onFrameCallback(byte[] frameData) 
	{
		// A full queue would drop the frame, so no array is made for it.
		if (enableDecode && frameQueue.remainingCapacity() > 0)
		{
			// enableDecode is set by the worker just before it takes a frame and cleared after a
			// successful decode; frames outside that window are ignored.
			BrivavioLog.d("put camera buffer");
			
			// Each frame is queued in its own array, so no later frame overwrites it while it is
			// decoded and saved; frameData must be at least cameraBuffer.length bytes long.
			byte[] frame = new byte[cameraBuffer.length];
			System.arraycopy(frameData, 0, frame, 0, frame.length);
			frameQueue.offer(frame);
		}
	}

	@Override
	public void onDataCallback(byte[] dataBuffer, int len) 
	{
		BrivavioLog.d("put weight buffer");
		
		// Example: if the text after the first '=' starts with "03.21", the queued weight is
		// "12.30"; at least five characters must follow '=' or substring throws.
		String res = new String(dataBuffer);
		// the weight follows '=' as five reversed characters
		StringBuffer sb = new StringBuffer(res.substring(res.indexOf("=") + 1, res.indexOf("=") + 6)).reverse();
		weightQueue.offer(sb.toString());
	}
	
	/**
	 * Ends the steady-weight loop; the worker sets it before the loop and close clears it.
	 */
	boolean wait = true;
	private Runnable workRunnable = new Runnable() 
	{
		@Override
		public void run() 
		{
			BrivavioLog.d("work runnable start");
			
			do 
			{
				try 
				{
					CommodityInfo commodityInfo = null;
					
					if (HSIManager.this.enableWeight)
					{
						BrivavioLog.d("start to get weight data");
						
						String weight = weightQueue.take();
						
						// wait until the same weight has been read twice more
						int count = 0;
						String temp = null;
						// close() clears wait before its dummy weight wakes the take() above
						wait = !mStopWorkThread;
						while (wait)
						{
						    temp = weightQueue.take();
						    BrivavioLog.d("weight buffer:" + temp);
						    
							// count starts again when the value changes, so only two matches in a
							// row end the wait.
							if (!weight.equals(temp))
							{
								weight = temp;
								count = 0;
							}
							else
							{
								// Example: readings 5, 5, 5 end the wait on the third; readings 5,
								// 6, 6, 6 restart at 6 and end on the last.
								count++;
							}
							
							if (count == 2)
							{
								wait = false;
							}
						}
						
						BrivavioLog.d("get weight data:" + weight);
						
						commodityInfo = new CommodityInfo();
						commodityInfo.setWeight(weight);
					}
					
					enableDecode = true;
					BrivavioLog.d("start to get image buffer");	
					// Blocks until a frame arrives; during close this is the dummy cameraBuffer.
					byte[] imageBuffer = frameQueue.take();
					if (imageBuffer == null)
					{
						continue;
					}	
					
					BrivavioLog.d("get image buffer , start to decode...");
					
	    	        String[] barcodeArr = decoderManager.decodeImage(imageBuffer);
	    	        if (barcodeArr == null)
	    	        {
	    	        	// After a failed decode the loop starts over: with weighing on, a new
	    	        	// steady weight is awaited while enableDecode stays set.
	    	        	continue;
	    	        }
	    	       
	    	        if (saveImage == 1)
	    	        {
		                StringBuffer sb = new StringBuffer();
		                for (int i=0; i<barcodeArr.length; i++)
		                {
		                	sb.append(barcodeArr[i]);
		                	
		                	if (i != barcodeArr.length - 1)
		                	{
		                		sb.append("_");
		                	}
		                }
						// The file name is the barcodes joined by "_", e.g. "123_456"; a null
						// entry appears as "null".
						ImageUtils.SaveImageAsPNG(sb.toString(), imageBuffer, width, height);
	    	        }
					
					enableDecode = false;
					
					if (commodityInfo == null) 
					{
						commodityInfo = new CommodityInfo();
					}
					commodityInfo.setBarcodeArr(barcodeArr);
					
					IndicatorLampManager.greenOn(true);	
					
					if (completeCallback != null)
					{
						// Posting through the handler makes completeCallback run on the handler's
						// thread instead of the worker.
						Message msg = Message.obtain();
						msg.what = 1;
						msg.obj = commodityInfo;
						handler.sendMessage(msg);
					}
					
					BrivavioLog.d("\r\nenableWeight >>>>>> " + enableWeight + "\r\n" 
								+ "enableTransporter >>>>>> " + enableTransporter + "\r\n" 
								+ "saveImage >>>>>> " + saveImage + "\r\n"
								+ "exposure >>>>>> " + exposureManager.getExposure());
					
					if (enableTransporter)
					{
						transporterManager.revolve(500);	
					}

					IndicatorLampManager.greenOn(false);
					
					// Frames and weights queued during this round are the last commodity's.
					frameQueue.clear();
					weightQueue.clear();
				}
				catch (InterruptedException e) 
				{
					e.printStackTrace();
				}
			
			} while (!mStopWorkThread);  
			
			BrivavioLog.d("work runnable exit");
		}
	};
	
	/**
	 * Built with the instance, so it uses the looper of the thread that first calls getInstance;
	 * message 0 starts the preview once the surface exists, and message 1 delivers a result.
	 */
	Handler handler = new Handler() 
	{	
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			
			switch (msg.what)
			{
				case 0:
					if (!cameraManager.startPreview())
					{
						cameraManager.reopenCamera();
					}
					cameraManager.setFrameCallback(HSIManager.this);
					if (mDecodeThread == null) 
					{
						mDecodeThread = new Thread(workRunnable);
						mDecodeThread.start();
					}
					break;
					
				case 1:
					CommodityInfo commodityInfo = (CommodityInfo)msg.obj;
					// Checked again because close may have cleared the callback after the message
					// was sent.
					if (completeCallback != null)
					{
						completeCallback.onComplete(commodityInfo);
					}
					break;
			}
		}
	};
}
