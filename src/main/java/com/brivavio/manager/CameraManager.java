/*
 * Wraps the legacy android.hardware.Camera API behind one shared instance that owns the camera,
 * the surface holder and the preview callbacks. openCamera sets focus and preview size, and
 * startPreview attaches the surface and callbacks; stopPreview and closeCamera undo these steps in
 * reverse. The cameraOpen, previewOpen and surfaceCreate flags turn each call into a no-op once
 * its state is already reached. Because the surface may appear after openCamera, surfaceCreated
 * starts a pending preview and surfaceDestroyed stops it. Each frame is kept in lastImage and
 * passed to the FrameCallback, and a dead camera service triggers a full reopen.
 */
package com.brivavio.manager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.Camera;
import android.os.Build;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.brivavio.callback.FrameCallback;
import com.brivavio.utils.BrivavioLog;

import java.util.List;

public class CameraManager implements SurfaceHolder.Callback
{
	/**
	 * Shared instance; once it exists, the context and surface view passed to later getInstance
	 * calls are ignored.
	 */
	private static CameraManager instance = null;
	private Context context;
	private SurfaceHolder surfaceHolder;
	private Camera camera;
	private boolean cameraOpen;
	private boolean previewOpen;
	private FrameCallback frameCallback;
	private byte[] cameraBuffer;
	private int width;
	private int height;
	private boolean surfaceCreate;
	
	/**
	 * Most recent preview frame, replaced on every frame; null until the first frame arrives.
	 */
	public byte[] lastImage;
	
	public static CameraManager getInstance(Context context, SurfaceView surfaceView)
	{
		if (instance == null)
		{
			instance = new CameraManager(context, surfaceView);
		}
		
		return instance;
	}
	
	private CameraManager(Context context, SurfaceView surfaceView)
	{
		BrivavioLog.trace();
		
		// Only the application context is stored; surfaceChanged uses it to reach the window
		// service.
		this.context = context.getApplicationContext();
		surfaceHolder = surfaceView.getHolder();
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		// Registering as the holder callback lets surfaceCreated and surfaceDestroyed drive the
		// surfaceCreate flag that startPreview checks.
		surfaceHolder.addCallback(this);
	}
	
	/**
	 * The size is stored even when the camera is already open, so a later reopenCamera or
	 * startPreview uses the latest size; the already-open path does not apply it to the running
	 * camera.
	 */
	public boolean openCamera(int width, int height)
	{
		BrivavioLog.trace();
		
		this.width = width;
		this.height = height;
		
		if (cameraOpen)
		{
			BrivavioLog.d("camera is already open");
			return true;
		}
		
		try
		{
			if (camera == null)
			{
				camera = Camera.open();	
			}
			
			if (camera != null)
			{
				BrivavioLog.d("open camera success!!!");
				
				Camera.Parameters parameters = camera.getParameters();		
				
				List<String> focusModes = parameters.getSupportedFocusModes();	
				// Continuous-picture focus is set only when the device lists it; otherwise the
				// default focus mode stays.
				if(focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
				{
					parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
				}
				parameters.setPreviewSize(width, height);
				
				camera.setParameters(parameters);	
				
				// This is the size of a YUV 4:2:0 frame at 12 bits per pixel, so 640x480 gives
				// 640*480*3/2 = 460800 bytes.
				cameraBuffer = new byte[width * height * 3 / 2];
				cameraOpen = true;
				
				return true;
			}
		}
		catch (Exception e)
		{
			BrivavioLog.e(e);
		}
		
		BrivavioLog.e("open camera failed...");
		
		return false;		
	}
	
	public boolean startPreview()
	{
		BrivavioLog.trace();
		
		if (previewOpen)
		{
			BrivavioLog.d("preview is already open");
			return true;
		}
		
		try
		{
			// The camera is opened with the last stored size; if that fails, camera stays null and
			// the method falls through to return false.
			if (!cameraOpen || camera == null)
			{
				BrivavioLog.d("camera is closed , open camera first...");
				openCamera(width, height);
			}
			
			if (camera != null)
			{
				// Without a surface, the preview is left pending but the method still returns
				// true; surfaceCreated starts it later if the camera is open.
				if (surfaceCreate)
				{
					camera.setErrorCallback(errorCallback);
					camera.setPreviewCallback(previewCallback);
					camera.setPreviewDisplay(surfaceHolder);
					camera.startPreview();
					
					previewOpen = true;	
				}
				else
				{
					BrivavioLog.d("surface view has not create");
				}
								
				return true;
			}
		}
		catch (Exception e)
		{
			BrivavioLog.e(e);
		}
		
		BrivavioLog.e("start preview failed...");

		return false;
	}
	
	public void stopPreview()
	{
		BrivavioLog.trace();
		
		if (!previewOpen)
		{
			BrivavioLog.d("preview is already close");
			return;
		}
		
		try 
		{
			// Callbacks are detached before stopping, so no frame or error callback runs while the
			// preview is torn down; previewOpen stays true if any step throws.
			camera.setErrorCallback(null);
			camera.setPreviewDisplay(null);
			camera.setPreviewCallback(null);
			camera.stopPreview();
			
			previewOpen = false;
			
		} catch (Exception e) 
		{
			BrivavioLog.e(e);
			BrivavioLog.d("stop preview failed");
		}
	}
	
	public void closeCamera()
	{
		BrivavioLog.trace();
	
		if (!cameraOpen)
		{
			BrivavioLog.d("camera is already close");
			return ;
		}
		
		try
		{
			// A running preview is stopped first, so its callbacks are detached before release.
			if (previewOpen)
			{
				BrivavioLog.d("preview is open , stop preview first...");
				stopPreview();
			}
			
			if (camera != null)
			{
				camera.release();
				// A released camera cannot be reused, so the field is cleared and openCamera calls
				// Camera.open again.
				camera = null;
				
				cameraOpen = false;
				
				BrivavioLog.d("close camera successful");
			}
			
		}
		catch (Exception e)
		{
			BrivavioLog.e(e);
			BrivavioLog.d("close camera failed");
		}
	}
	
	/**
	 * Only drops the shared reference; the camera is not closed or detached from the surface
	 * holder here.
	 */
	public static void destroyInstance()
	{
		if (instance != null)
		{
			instance = null;
		}
	}
	
	/**
	 * Restarts in lifecycle order with the stored size; each step copes with the state the
	 * previous one left, e.g. closeCamera returns early if the camera was never open.
	 */
	public void reopenCamera()
	{
		BrivavioLog.trace();
		
		stopPreview();	
		closeCamera();	
		openCamera(width, height);	
		startPreview();
	}
	
	public byte[] getLastImage()
	{
		return lastImage;
	}
	
	/**
	 * An unknown rotation constant leaves the degrees at 0.
	 */
	public void adjustCameraDisplayOrientation(int currentScreenRotation)
	{
		BrivavioLog.trace();
		
		try
		{
			short currentScreenRotationDegrees = 0;
			
			switch (currentScreenRotation)
			{
			case Surface.ROTATION_0:
				currentScreenRotationDegrees = 0;
				break;
			case Surface.ROTATION_90:
				currentScreenRotationDegrees = 90;
				break;
			case Surface.ROTATION_180:
				currentScreenRotationDegrees = 180;
				break;
			case Surface.ROTATION_270:
				currentScreenRotationDegrees = 270;
				break;
			}
			
			int displayOrientation;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
			{
				// CAMERA_FACING_BACK is 0 and is passed as the camera id, so the info read is that
				// of camera 0.
				displayOrientation = getDisplayOrientation(Camera.CameraInfo.CAMERA_FACING_BACK, currentScreenRotationDegrees);
			}
			else
			{
				// Without camera info, a sensor angle of 90 is used: rotation 270 gives (90 - 270
				// + 360) % 360 = 180.
				displayOrientation = (90 - currentScreenRotationDegrees + 360) % 360;
			}
			
			if (camera != null)
			{
				camera.setDisplayOrientation(displayOrientation);
			}
		}
		catch(Exception e)
		{			
			BrivavioLog.e(e);
		}
	}
	
	@SuppressLint("NewApi")
	private int getDisplayOrientation(int cameraId, int currentScreenRotationDegrees)
	{
		// Returns -1 before Gingerbread or when reading the camera info throws.
		int displayOrientation = -1;
		
		try
		{
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD)
			{
				return displayOrientation;
			}
			
			Camera.CameraInfo info = new Camera.CameraInfo();
			Camera.getCameraInfo(cameraId, info);		
			
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) 
			{
				// Front camera example: sensor 270 at screen rotation 0 gives 270, then (360 -
				// 270) % 360 = 90.
				displayOrientation = (info.orientation + currentScreenRotationDegrees) % 360;
				displayOrientation = (360 - displayOrientation) % 360;  // compensate the mirror
			} 
			else 
			{  // back-facing
				// Back camera example: sensor 90 at screen rotation 90 gives (90 - 90 + 360) % 360
				// = 0; the added 360 keeps the result non-negative.
				displayOrientation = (info.orientation - currentScreenRotationDegrees + 360) % 360;
			}
		}
		catch(Exception e)
		{
			BrivavioLog.e(e);
			return -1;
		}
		
		return displayOrientation;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) 
	{
		BrivavioLog.trace();
		
		surfaceCreate = true;
		// Starts a preview that startPreview left pending for lack of a surface.
		if (cameraOpen && !previewOpen)
		{
			startPreview();
		}
	}
	
	public boolean isSurfaceCreate()
	{
		return surfaceCreate;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,int height) 
	{
		BrivavioLog.trace();
		
		try
		{
			// The orientation is set from the display's current rotation; the new surface size is
			// not used.
			WindowManager winManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);	
			Display display = winManager.getDefaultDisplay();		
			if (display != null)
			{
				int currentScreenRotation = display.getRotation();
				adjustCameraDisplayOrientation(currentScreenRotation);
			}
		}
		catch(Exception e )
		{
			BrivavioLog.e(e);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) 
	{
		BrivavioLog.trace();
		
		// The preview stops with its surface; surfaceCreated() starts it again on the new one.
		surfaceCreate = false;
		stopPreview();
	}
	
	private Camera.ErrorCallback errorCallback = new Camera.ErrorCallback()
	{
		@Override
		public void onError(int error, Camera camera)
		{
			BrivavioLog.e("error:" + error);
			
			// Only a dead camera service is recovered, by closing and reopening the camera; other
			// errors are only logged.
			if (error == Camera.CAMERA_ERROR_SERVER_DIED)
			{
				reopenCamera();
			}
		}
	};
	
	public void setFrameCallback(FrameCallback callback)
	{
		frameCallback = callback;
	}

	Camera.PreviewCallback previewCallback = new Camera.PreviewCallback()
	{
		@Override
		public void onPreviewFrame(byte[] data, Camera camera)
		{
			// Stores the delivered array itself, not a copy, and passes the same array to the
			// frame callback if one is set.
			lastImage = data;
			
			if (frameCallback != null)
			{
				frameCallback.onFrameCallback(data);
			}
		}
	};
}
