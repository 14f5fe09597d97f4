/*
 * Wraps a native calling and XMPP messaging library behind one process-wide object. Each public
 * action forwards to a native method only when that library loaded, so a failed load turns them
 * all into silent no-ops. Events travel the other way through the dispatch methods, which post
 * them to Android handlers that in turn call whichever callback objects are registered. Callback
 * slots are static and shared: the last setter wins, and a null slot drops its events. Camera
 * choice and three option maps (general, audio, video) are kept on the Java side, with typed
 * setters and getters that log and return a neutral value on mismatch.
 */
package com.cybenex.rtcclient;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceView;

import com.cybenex.rtcclient.callback.CallCallbacks;
import com.cybenex.rtcclient.callback.NativeCallbacks;
import com.cybenex.rtcclient.callback.RosterCallbacks;
import com.cybenex.rtcclient.callback.XmppCallbacks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.webrtc.videoengine.VideoCaptureAndroid;

public class WebrtcClient
{

	private static final String TAG="WebrtcClient-Java";
	
	/**
	 * These values arrive as Message.what in eventHandler, and each case there relies on them, so
	 * renumbering changes which callback receives an event.
	 */
	public static final int CALL_STATE_EVENT			 = 0;
	public static final int XMPP_STATE_EVENT			 = 1;
	public static final int XMPP_ERROR_EVENT			 = 2;
	public static final int ROSTER_CHANGE_EVENT			 = 3;
	public static final int ROSTER_RESET_EVENT			 = 4;
	public static final int XMPP_SOCKET_CLOSE_EVENT 	 = 5;
	public static final int CALL_ERROR_EVENT			 = 6;
	public static final int INCOMINGCALL_EVENT			 = 7;
	public static final int OCCUPIEDCALL_EVENT			 = 8;
	public static final int REMOTEACCEPTED_EVENT		 = 9;
	public static final int STATS_UPDATE_EVENT			 = 10;
	public static final int CAPTURER_STATE_EVENT		 = 11;
	public static final int PEER_STATE_EVENT			 = 12;
	public static final int PEER_RATIO_EVENT			 = 13;
	
	/**
	 * Keys into audio_options: PREFERRED_CODEC holds an AudioCodec and PREFERRED_CODEC_CLOCKRATE
	 * an Integer, as the two setAudioOption overloads enforce.
	 */
	public enum AudioOption
	{
		PREFERRED_CODEC,
		PREFERRED_CODEC_CLOCKRATE
	};
	
	public enum AudioCodec
	{
		OPUS,
		ISAC,
		PCMU,
		PCMA,
		CN;
		
		/**
		 * Gives lowercase codec names, for example ISAC becomes "isac"; getAudioOption_string
		 * returns this text for a stored codec.
		 */
		@Override
		public String toString()
		{
			String result = "opus"; // default...
			switch(this)
			{
			case OPUS:
				result = "opus";
				break;
			case ISAC:
				result = "isac";
				break;
			case PCMU:
				result = "pcmu";
				break;
			case PCMA:
				result = "pcma";
				break;
			case CN:
				result = "cn";
				break;
			}
			
			return result;
		}
	};
	
	public enum GeneralOption
	{
		GL_RENDERER
	};
	
	/**
	 * Keys into video_options, all stored as Integer by setVideoOption.
	 */
	public enum VideoOption
	{
		MAX_WIDTH,
		MAX_HEIGHT,
		MAX_FRAME_RATE
		
	};
	
	/**
	 * Created lazily by getInstance; getContext reads it directly.
	 */
	private static WebrtcClient 						instance  = null;
	private static final Object 						mutex 	  = new Object();
	/**
	 * Keeps rtcInit from running twice; release clears it so init can run again.
	 */
	private        boolean   							initialized;
	
	/**
	 * Static so the static eventHandler can reach them; each setter replaces the previous
	 * listener, and null disables that group of events.
	 */
	private static NativeCallbacks						native_cb;
	private static CallCallbacks						call_cb;
	private static XmppCallbacks						xmpp_cb;
	private static RosterCallbacks						roster_cb;
	
	private Context										ctx;
	
	private Map<GeneralOption, Object> 					general_options;
	private Map<AudioOption, Object> 					audio_options;
	private Map<VideoOption, Object> 					video_options;
	
	/**
	 * False when the native library failed to load; every native wrapper checks it and then does
	 * nothing, reporting no error.
	 */
	private boolean libraryLoaded = false;
	
	/**
	 * The context kept here is the one later passed to rtcInit and returned by getContext.
	 */
	private WebrtcClient(Context ctx)
	{
		this.ctx = ctx;
		general_options = new HashMap<GeneralOption, Object>();
		audio_options   = new HashMap<AudioOption,   Object>();
		video_options   = new HashMap<VideoOption,   Object>();
		synchronized (mutex)
		{
			libraryLoaded = loadLibrary("webrtcclient");
		}
	}

	
	/**
	 * Bound to the main looper, so every callback below runs on the UI thread whatever thread
	 * posted the event; msg.arg1 carries the numeric code and msg.obj the optional string payload.
	 */
	static Handler eventHandler = new Handler(Looper.getMainLooper())
	{
        @Override
        public void handleMessage(Message msg)
        {
    		int code = msg.arg1;
    		String data = (String)msg.obj;
    		Log.e(TAG, "msg.what = " + msg.what);
    		switch(msg.what)
    		{
    		case CALL_STATE_EVENT:
    			if(call_cb!=null)
            		call_cb.handleCallStateChanged(code);
    			break;
    		case XMPP_STATE_EVENT:
    			if(xmpp_cb!=null)
    				xmpp_cb.handleXmppStateChanged(code);
    			break;
    		case XMPP_ERROR_EVENT:
    			if(xmpp_cb!=null)
    				xmpp_cb.handleXmppError(code);
    			break;
    		case ROSTER_CHANGE_EVENT:
                // The payload is colon-separated as jid, status, then an optional name:
                // "bob@host:online:Bob" gives jid bob@host, status online and name Bob, while
                // "bob@host" alone, or any payload with more than three fields, leaves name and
                // status null.
                String[] data_array = data.split(":");
                // split drops trailing empty strings, so a payload made only of colons yields an
                // empty array and ends up here.
                if (data_array.length < 1)
                {
                    Log.e(TAG, "ROSTER_CHANGE_EVENT error - malformed data");
                } else
                {
                    String jid = data_array[0];
                    String name = null;
                    String status = null;
                    if (data_array.length == 2)
                    {
                        status = data_array[1];
                    } else if (data_array.length == 3)
                    {
                        name = data_array[2];
                        status = data_array[1];
                    }
                    if(roster_cb!=null)
                        roster_cb.handleRosterChange(jid, name, Presence.fromInteger(code), status);
                }
    			break;
    		case ROSTER_RESET_EVENT:
    			if(roster_cb!=null)
    				roster_cb.handleRosterReset();
    			break;
    		case XMPP_SOCKET_CLOSE_EVENT:
    			if(xmpp_cb!=null)
    				xmpp_cb.handleXmppSocketClose(code);
    			break;
    		case CALL_ERROR_EVENT:
    			if(call_cb!=null)
    				call_cb.handleCallError(code);
    			break;
    		case INCOMINGCALL_EVENT:
    			if(call_cb!=null)
    				call_cb.handleCallIncoming(data);
    			break;
    		case OCCUPIEDCALL_EVENT:
    			if(call_cb!=null)
    				call_cb.handleCallOccupied();
    			break;
    		case REMOTEACCEPTED_EVENT:
    			if(call_cb!=null)
    				call_cb.handleCallAccepted();
    			break;
    		// Stats updates are consumed with no callback and no log.
    		case STATS_UPDATE_EVENT:
    			break;
    		case CAPTURER_STATE_EVENT:
    			if(native_cb!=null)
    				native_cb.handleCapturerActive(code==1);
    			break;
    		case PEER_STATE_EVENT:
    			// The code is a bit set and NEED_VIEW is tested first: 2 or 3 request a render
    			// view, 1 alone marks the renderer active, and 0 withdraws the render request for
    			// the peer named in data.
    			final int ACTIVE_VIEW = 1;
    			final int NEED_VIEW  = 2;
    			if(native_cb!=null)
    			{
	    			if((code & NEED_VIEW)!=0)
	    				native_cb.handlePeerNeedRender(data, true);
	    			else if((code & ACTIVE_VIEW)!=0)
	    				native_cb.handlePeerActiveRender(data, true);
	    			else
	    				native_cb.handlePeerNeedRender(data, false);
    			}
    			break;
    		case PEER_RATIO_EVENT:
    			if(native_cb!=null)
    				native_cb.handlePeerRatioRender(data, (new Float(code)) / 100);
    			break;
    		default:
    			Log.e(WebrtcClient.TAG, "Event not managed : " + msg.what + ", " + code + "," + data);
    		}
        }
	};
	
	/**
	 * Packs the event as what, arg1 for the code and obj for the data (arg2 unused), then queues
	 * it for the main thread, so this returns before any callback runs.
	 */
	private void dispatchWcEvents(int what, int code, String data)
	{
		eventHandler.sendMessage(eventHandler.obtainMessage(what, code, 0, data));
	}
	
    /**
     * Carries sender and message text together in msg.obj for chatEventsHandler.
     */
    private class ChatEvent
    {
        public String from ;
        public String content ;

        ChatEvent(String from, String content)
        {
            this.from = from;
            this.content = content;
        }
    }

    /**
     * Carries the archive as one JSON string for chatArchiveEventsHandler.
     */
    private class ChatArchiveEvent
    {
        public String jsonArchive;

        ChatArchiveEvent(String jsonArchive)
        {
            this.jsonArchive = jsonArchive;
        }
    }
    
    /**
     * Built with the no-argument Handler constructor, so it delivers on the looper of the thread
     * that constructed this instance, not necessarily the main one, and construction throws if
     * that thread has no Looper.
     */
    Handler chatEventsHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            Log.e(TAG, "Code = "+msg);
            ChatEvent evt = (ChatEvent)msg.obj;
            if(xmpp_cb!=null)
                xmpp_cb.handleIncomingChatMessage ( evt.from,evt.content) ;

        }
    };


    /**
     * Has the same looper binding as chatEventsHandler and forwards the archive JSON to the XMPP
     * listener.
     */
    Handler chatArchiveEventsHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            ChatArchiveEvent evt = (ChatArchiveEvent)msg.obj;
            if(xmpp_cb!=null)
                xmpp_cb.handleArchiveChatMessage (evt.jsonArchive) ;
        }
    };
    
    private void dispatchWcChat(String from, String content)
    {
        chatEventsHandler.sendMessage ( chatEventsHandler.obtainMessage(0, 0, 0, new ChatEvent ( from, content)) );
    }
    
    private void dispatchWcArchive(String jsonArchive)
    {
        chatArchiveEventsHandler.sendMessage(chatArchiveEventsHandler.obtainMessage (0, 0, 0, new ChatArchiveEvent (jsonArchive)));
    }

	/**
	 * Creates the instance on the first call; later calls return it and ignore their ctx argument.
	 */
	public static WebrtcClient getInstance(Context ctx)
	{
		if (instance == null)
		{
			instance = new WebrtcClient(ctx);
		}
		return instance;
	}
	
	public static WebrtcClient getCurrentInstance()
	{
		return instance;
	}
	
	/**
	 * Dereferences instance, so getInstance must have run first.
	 */
	public static Context getContext()
	{
		return instance.ctx;
	}

	public void setNativeCallbacks(NativeCallbacks cb)
	{
		native_cb = cb;
	}
	
	public void setCallCallbacks(CallCallbacks cb)
	{
		call_cb = cb;
	}
	
	public void setXmppCallbacks(XmppCallbacks cb)
	{
		xmpp_cb = cb;
	}
	
	public void setRosterCallbacks(RosterCallbacks cb)
	{
		roster_cb = cb;
	}
	
	/**
	 * Like every wrapper below, this does nothing when the native library did not load.
	 */
	public void call(String jid)
	{
		if(libraryLoaded)
			rtcInitiateCall(jid);
	}
	
	public void acceptCall()
	{
		if(libraryLoaded)
			rtcAcceptCall();
	}

    public void setView(String remoteUsername, SurfaceView remoteView)
    {
        if(libraryLoaded)
            rtcSetView(remoteUsername, remoteView);
    }
	
	public void declineCall()
	{
		if(libraryLoaded)
			rtcDeclineCall();
	}
	
	public void callReady()
	{
		if(libraryLoaded)
			rtcCallReady();
	}
	
	public void endCall()
	{
		if(libraryLoaded)
			rtcEndCall();
	}
	
	/**
	 * Runs rtcInit at most once until release resets the flag.
	 */
	public void init()
	{
		if(libraryLoaded)
		{
			if(!initialized)
			{
				rtcInit(ctx);
				initialized = true;
			}
		}
	}
	
    /**
     * All nine values go straight to rtcConnect; nothing is checked or kept on the Java side.
     */
    public void connect(String xmppUser, String xmppPass, String xmppServer, int xmppPort, boolean xmppUseSsl,
            String stunServer, String turnServer, String turnUser, String turnPassword)
    {
        if (libraryLoaded)
            rtcConnect(xmppUser, xmppPass, xmppServer, xmppPort, xmppUseSsl, stunServer, turnServer, turnUser, turnPassword);
    }
	
	public void logout()
	{
		if(libraryLoaded)
			rtcDisconnect();
	}
	
	/**
	 * Disconnects before releasing native resources, and does nothing unless init ran, so a second
	 * call is a no-op.
	 */
	public void release()
	{
		if(libraryLoaded)
		{
			if(initialized)
			{
				initialized = false;
				rtcDisconnect();
				rtcRelease();
			}
		}
	}
	
	public void mute(boolean micro, boolean speaker, boolean pause)
	{
		if(libraryLoaded)
			rtcMute(micro, speaker, pause);
	}
	
	/* CAMERAS */
	private int currentCamera = -1;
	
	/**
	 * Accepts only ids from 0 to getCameraNb()-1, so 0 or 1 on a two-camera device; the id is
	 * remembered and handed both to the native side and to VideoCaptureAndroid. With the library
	 * unloaded, the id is neither checked nor stored.
	 */
	public void setCameraId(int id)
	{
		if(libraryLoaded)
		{
			if(id>=0 && id<getCameraNb())
			{
				if(libraryLoaded)
				{
					currentCamera = id;
					rtcSetCamera(currentCamera);
					VideoCaptureAndroid.setCamera(currentCamera);
				}
			}
			else
			{
				Log.e(TAG, "Bad camera id !");
			}
		}
	}
	
	/**
	 * Passes the option straight to native code, unlike the typed option setters, which only fill
	 * the Java-side maps.
	 */
	public void setOption(String option, String value)
	{
		if(libraryLoaded)
			rtcSetOption(option, value);
	}
	
	public void sendChatMessage(String jid, String message)
	{
		if(libraryLoaded)
			rtcSendChatMessage(jid,message);
	}
	
	public void getArchiveData(String jid, String startDate, int count, String before)
	{
		if(libraryLoaded)
			rtcGetArchiveData(jid, startDate, count, before);
	}
	
	public void cameraRotation(int rotation)
	{
		if(libraryLoaded)
			rtcRotateCamera(rotation);
	}
	
	public int getCameraNb()
	{
		return Camera.getNumberOfCameras();
	}
	
	/**
	 * Stays -1 until setCameraId or getCameraInfos chooses a camera.
	 */
	public int getCameraId()
	{
		return currentCamera;
	}
	
	/**
	 * Besides listing each camera's info, picks a default when none is set: the first front-facing
	 * camera, else index 0. With a back camera at 0 and a front one at 1, currentCamera becomes 1;
	 * the choice is not sent to the native side here.
	 */
	@SuppressWarnings("deprecation")
	public ArrayList<Camera.CameraInfo> getCameraInfos()
	{
		int nbCameras = getCameraNb();
		ArrayList<Camera.CameraInfo> cameraInfos = new ArrayList<Camera.CameraInfo>();
		for(int i=0; i<nbCameras; i++)
		{
			Camera.CameraInfo ci = new Camera.CameraInfo();
			Camera.getCameraInfo(i, ci);
			cameraInfos.add(ci);
			if(currentCamera<0 && ci.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
				currentCamera = i;
		}
		
		// Falls back to the first camera only if no front camera was found and at least one camera
		// exists.
		if(currentCamera<0 && nbCameras>0)
			currentCamera = 0;
		
		return cameraInfos; 	
	}
	
	/**
	 * Returns false instead of letting UnsatisfiedLinkError escape, so construction still succeeds
	 * while every native wrapper becomes a no-op.
	 */
	private boolean loadLibrary(String libraryName)
	{
		Log.i(TAG, "loading native library "+ libraryName );
		boolean ok = false;
		try
		{
			System.loadLibrary(libraryName);
			ok = true;
		}
		catch(UnsatisfiedLinkError e)
		{
			Log.e(TAG, "Library "+ libraryName +" not present");
		}
		
		return ok;
	}
	
	/**************************************
	 * 		WEBRTC CLIENT NATIVE
	 **************************************/
	private native void rtcInit(Context ctx);
	private native void rtcSetContext(Context ctx);
	private native void rtcSetOption(String option, String value);
	private native void rtcConnect(String xmppUser, String xmppPass, String xmppServer, int xmppPort, boolean xmppUseSsl,
			String stunServer, String turnServer,	String turnUser, String turnPassword);
	private native void rtcDisconnect();
	private native void rtcRelease();
	private native void rtcInitiateCall(String jid);
	private native void rtcAcceptCall();
    private native void rtcSetView(String remoteUsername, SurfaceView remoteView);
	private native void rtcDeclineCall();
	private native void rtcEndCall();
	private native void rtcMute(boolean micro, boolean speaker, boolean pause);
	private native void rtcCallReady();
	private native void rtcSetCamera(int camera_id);
	private native void rtcRotateCamera(int rotation);
	private native void rtcSendChatMessage(String jid, String message);
	private native void rtcGetArchiveData(String jid, String startDate, int count, String before);
	
	private native void  rtcChangeMood(String username, int mood);
	private native void  rtcSaveConvers(String id, String params);
	private native void  rtcSendFriendRequest(String jid, String message, String appdata);
	private native void  rtcDeleteFriendRequest(String jid);
	private native void  rtcAcceptFriendRequest(String jid);
	private native void  rtcConnectGateway(String username, String password, String domaine);

	public void changeMood(String text, int mood)
	{
		if(libraryLoaded)
			rtcChangeMood(text,mood);
	}
	
	public void saveConvers(String id, String params)
	{
		if(libraryLoaded)
			rtcSaveConvers(id,params);		
	}
	
	public void sendFriendRequest(String jid, String message, String appdata)
	{
		if(libraryLoaded)
			rtcSendFriendRequest(jid,message, appdata);
	}

	public void deleteFriendRequest(String jid)
	{
		if(libraryLoaded)
			rtcDeleteFriendRequest(jid);
	}
	
	public void acceptFriendRequest(String jid)
	{
		if(libraryLoaded)
			rtcAcceptFriendRequest(jid);
	}
	
	public void connectGateway(String username, String password, String domaine)
	{
		if(libraryLoaded)
			rtcConnectGateway(username, password, domaine);
	}
	
	/**************************************
	 * 		OPTIONS
	 **************************************/
	
	/** General **/
	public void setGeneralOption(GeneralOption option, String value)
	{
		// Stores the value under its key, replacing any earlier one.
		switch(option)
		{
		case GL_RENDERER:
			general_options.put(option, value);
			break;
		default:
			Log.e(TAG, "Bad type for this option");
		}
	}
	
	/**
	 * True only once a value was set; the typed getters return null or 0 for both a missing key
	 * and a wrong type, so check here first.
	 */
	public boolean hasGeneralOption(GeneralOption option)
	{
		Object opt = general_options.get(option);
		if(opt!=null)
			return true;
		return false;
	}
	
	public String getGeneralOption_String(GeneralOption option)
	{
		Object opt = general_options.get(option);
		
		// A missing key logs and returns null.
		if(opt==null)
		{
			Log.e(TAG, "Bad returned type for this option");
			return null;
		}
			
		switch(option)
		{
		case GL_RENDERER:			
			if(opt instanceof String)
				return (String)opt;
			return opt.toString();
		default:
			break;
		}
		Log.e(TAG, "Bad returned type for this option");
		return null;
	}
	
	/** Video **/
	public void setVideoOption(VideoOption option, int value)
	{
		// All three keys take integers, stored boxed so getVideoOption_string can render them as
		// text.
		switch(option)
		{
		case MAX_WIDTH:
		case MAX_HEIGHT:
		case MAX_FRAME_RATE:
			video_options.put(option, new Integer(value));
			break;
		default:
			Log.e(TAG, "Bad type for this option");
		}
	}
	
	public boolean hasVideoOption(VideoOption option)
	{
		Object opt = video_options.get(option);
		if(opt!=null)
			return true;
		return false;
	}
	
	/**
	 * Returns 0 both when the option is unset and when the stored value is not an Integer, so a
	 * real 0 can only be told apart through hasVideoOption.
	 */
	public int getVideoOption_int(VideoOption option)
	{
		Object opt = video_options.get(option);
		
		if(opt==null)
		{
			Log.e(TAG, "Bad returned type for this option");
			return 0;
		}
		
		switch(option)
		{
		case MAX_WIDTH:
		case MAX_HEIGHT:
		case MAX_FRAME_RATE:
			if(opt instanceof Integer)
				return (Integer)opt;
			break;
		default:
			break;
		}
		Log.e(TAG, "Bad returned type for this option");
		return 0;
	}
	
	/**
	 * Formats the stored Integer as text, so MAX_WIDTH set to 640 returns "640".
	 */
	public String getVideoOption_string(VideoOption option)
	{
		Object opt = video_options.get(option);
		
		if(opt==null)
		{
			Log.e(TAG, "Bad returned type for this option");
			return null;
		}
			
		switch(option)
		{
		case MAX_WIDTH:
		case MAX_HEIGHT:
		case MAX_FRAME_RATE:			
			if(opt instanceof String)
				return (String)opt;
			return opt.toString();
			
		default:
			break;
		}
		Log.e(TAG, "Bad returned type for this option");
		return null;
	}
	
	/** Audio **/
	public void setAudioOption(AudioOption option, AudioCodec value)
	{
		// Accepts only PREFERRED_CODEC; passing PREFERRED_CODEC_CLOCKRATE with a codec logs and
		// stores nothing.
		switch(option)
		{
		case PREFERRED_CODEC:
			audio_options.put(option, value);
			break;
		default:
			Log.e(TAG, "Bad type for this option");
		}
	}
	
	public void setAudioOption(AudioOption option, int value)
	{
		// Only the clock rate takes an int; PREFERRED_CODEC with an int is logged and ignored.
		switch(option)
		{
		case PREFERRED_CODEC_CLOCKRATE:
			audio_options.put(option, new Integer(value));
			break;
		default:
			Log.e(TAG, "Bad type for this option");
		}
	}
	
	public boolean hasAudioOption(AudioOption option)
	{
		Object opt = audio_options.get(option);
		if(opt!=null)
			return true;
		return false;
	}
	
	/**
	 * Returns 0 for an unset clock rate, which only hasAudioOption can tell apart from a stored 0.
	 */
	public int getAudioOption_int(AudioOption option)
	{
		Object opt = audio_options.get(option);
		
		if(opt==null)
		{
			Log.e(TAG, "Bad returned type for this option");
			return 0;
		}
		
		switch(option)
		{
		case PREFERRED_CODEC_CLOCKRATE:
			if(opt instanceof Integer)
				return (Integer)opt;
			break;
		default:
			break;
		}
		Log.e(TAG, "Bad returned type for this option");
		return 0;
	}
	
	/**
	 * Returns null when the option is unset, and also for the clock-rate key, which never holds an
	 * AudioCodec.
	 */
	public AudioCodec getAudioOption_AudioCodec(AudioOption option)
	{
		Object opt = audio_options.get(option);
		
		if(opt==null)
		{
			Log.e(TAG, "Bad returned type for this option");
			return null;
		}
			
		switch(option)
		{
		case PREFERRED_CODEC:			
			if(opt instanceof AudioCodec)
				return (AudioCodec)opt;
			break;
			
		default:
			break;
		}
		Log.e(TAG, "Bad returned type for this option");
		return null;
	}
	
	/**
	 * Turns either audio option into text: a stored ISAC codec gives "isac" through
	 * AudioCodec.toString, and a clock rate of 16000 gives "16000".
	 */
	public String getAudioOption_string(AudioOption option)
	{
		Object opt = audio_options.get(option);
		
		if(opt==null)
		{
			Log.e(TAG, "Bad returned type for this option");
			return null;
		}
			
		switch(option)
		{
		case PREFERRED_CODEC:			
		case PREFERRED_CODEC_CLOCKRATE:
			if(opt instanceof String)
				return (String)opt;
			return opt.toString();
			
		default:
			break;
		}
		Log.e(TAG, "Bad returned type for this option");
		return null;
	}
}
