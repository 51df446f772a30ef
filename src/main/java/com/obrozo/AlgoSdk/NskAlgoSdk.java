/*
 * Wraps a native algorithm library for Java callers. The static initializer loads the library, and
 * static native methods start, stop, configure and feed it sample buffers. Results come back
 * through public static forwarding methods, one per result kind, and each passes its values to the
 * matching listener held in a static field. Listeners are registered through instance setters, but
 * because the fields are static there is a single registration per kind, shared by every instance
 * and by the static forwarders. Several forwarders also turn a raw integer quality code into an
 * NskAlgoBCQType before calling their listener.
 */
package com.obrozo.AlgoSdk;

import android.util.Log;

public class NskAlgoSdk {
	/**
	 * Log tag used by the static initializer's load messages.
	 */
	private static final String TAG = "NskAlgoSdkTag Wrapper";
	/**
	 * Each listener field is static, so it holds at most one listener per result kind for the
	 * whole process, and it stays null until a setter is called.
	 */
	private static OnSignalQualityListener mOnSignalQualityListener;
	private static OnAttAlgoIndexListener mOnAttAlgoIndexListener;
	private static OnMedAlgoIndexListener mOnMedAlgoIndexListener;
	private static OnEyeBlinkDetectionListener mOnEyeBlinkDetectionListener;
	private static OnBPAlgoIndexListener mOnBPAlgoIndexListener;
	private static OnYYAlgoIndexListener mOnYYAlgoIndexListener;
	private static OnETAlgoIndexListener mOnETAlgoIndexListener;
	private static OnCPAlgoIndexListener mOnCPAlgoIndexListener;
	private static OnALAlgoIndexListener mOnALAlgoIndexListener;
	private static OnAPAlgoIndexListener mOnAPAlgoIndexListener;
	private static OnCRAlgoIndexListener mOnCRAlgoIndexListener;
	private static OnFAlgoIndexListener mOnFAlgoIndexListener;
	private static OnF2AlgoIndexListener mOnF2AlgoIndexListener;
	private static OnMEAlgoIndexListener mOnMEAlgoIndexListener;
	private static OnME2AlgoIndexListener mOnME2AlgoIndexListener;
	/**
	 * Receives the reason and new state pair from NskAlgoSdkStateChangeListener.
	 */
	private static OnStateChangeListener mOnStateChangeListener;
	
	static {	        
        try {
	         // Runs once, when the class is first initialized, so the library is loaded before any
	         // native method below is first called.
	         System.loadLibrary("NskAlgo");
	    }catch (Exception ex){
	    	 Log.e(TAG, "Load lib error: " + ex.toString());
	    }
         Log.i(TAG, "Loaded NskAlgo library");          
	}
	
	/**
	 * Direct bindings into the loaded library; each integer or string result is returned to the
	 * caller unchanged, with no checking on the Java side.
	 */
	public static native int NskAlgoStart(boolean bTrue);
	public static native int NskAlgoStop();
	/**
	 * Pushes a buffer of samples of the given type into the library; size is passed separately
	 * from the array, so the two travel independently.
	 */
	public static native int NskAlgoDataStream(int type, short[] buffer, int size);
	public static native int NskAlgoInit(int type, String dirStr, String del);
	public static native int NskAlgoUninit();
	public static native int NskAlgoSetConfig(int type, NskAlgoConfig config);
	public static native String NskAlgoSdkVersion();
	public static native int NskAlgoPause();
	public static native String NskAlgoAlgoVersion(int type);
	
	/**
	 * Although these setters are instance methods, they write static fields, so setting a listener
	 * through any instance replaces the one seen by all instances; passing null turns that
	 * callback off.
	 */
	public void setOnSignalQualityListener(OnSignalQualityListener listener){
		 mOnSignalQualityListener = listener;     	
	}        
	public void setOnAttAlgoIndexListener(OnAttAlgoIndexListener listener){
		mOnAttAlgoIndexListener = listener;
	}	
 	public void setOnMedAlgoIndexListener(OnMedAlgoIndexListener listener){
		 mOnMedAlgoIndexListener = listener;     	
	}  	
 	public void setOnEyeBlinkDetectionListener(OnEyeBlinkDetectionListener listener){
		 mOnEyeBlinkDetectionListener = listener;     	
	}	 	
	public void setOnBPAlgoIndexListener(OnBPAlgoIndexListener listener){
		mOnBPAlgoIndexListener = listener;     	
	}
	public void setOnYYAlgoIndexListener(OnYYAlgoIndexListener listener){
		 mOnYYAlgoIndexListener = listener;  	
	}   
	public void setOnETAlgoIndexListener(OnETAlgoIndexListener listener){
		mOnETAlgoIndexListener = listener;     	
	}
	public void setOnCPAlgoIndexListener(OnCPAlgoIndexListener listener){
		mOnCPAlgoIndexListener = listener;     	
	}
	public void setOnALAlgoIndexListener(OnALAlgoIndexListener listener){
		mOnALAlgoIndexListener = listener;     	
	}
	public void setOnAPAlgoIndexListener(OnAPAlgoIndexListener listener){
		mOnAPAlgoIndexListener = listener;     	
	}	
	public void setOnCRAlgoIndexListener(OnCRAlgoIndexListener listener){
		mOnCRAlgoIndexListener = listener;     	
	}
	public void setOnFAlgoIndexListener(OnFAlgoIndexListener listener){
		mOnFAlgoIndexListener = listener;     	
	}
	public void setOnF2AlgoIndexListener(OnF2AlgoIndexListener listener){
		mOnF2AlgoIndexListener = listener;     	
	}
	public void setOnMEAlgoIndexListener(OnMEAlgoIndexListener listener){
		mOnMEAlgoIndexListener = listener;     	
	}
	public void setOnME2AlgoIndexListener(OnME2AlgoIndexListener listener){
		mOnME2AlgoIndexListener = listener;     	
	}
	public void setOnStateChangeListener(OnStateChangeListener listener){
		mOnStateChangeListener = listener; 
	}

	/**
	 * Each forwarder checks its listener for null first, so a result that arrives while nothing is
	 * registered is dropped silently instead of throwing.
	 */
	public static void NskAlgoSignalQualityListener(int signalQuality) {
		if (mOnSignalQualityListener != null) {
			mOnSignalQualityListener.onSignalQuality(signalQuality);
		}
	}	
	public static void NskAlgoAttAlgoIndexListener(int attValue) {
		if (mOnAttAlgoIndexListener != null) {
			mOnAttAlgoIndexListener.onAttAlgoIndex(attValue);
		}		
	}
	public static void NskAlgoMedAlgoIndexListener(int medValue) {
		if (mOnMedAlgoIndexListener != null) {
			mOnMedAlgoIndexListener.onMedAlgoIndex(medValue);
		}		
	}
	public static void NskAlgoEyeBlinkDetectionListener(int blinkStrength) {
		if (mOnEyeBlinkDetectionListener != null) {
			mOnEyeBlinkDetectionListener.onEyeBlinkDetect(blinkStrength);
		}		
	}	
    /**
     * Passes the five band values through in the same order they arrive.
     */
    public static void NskAlgoBPAlgoIndexListener(float delta,float theta,float lowAlpha,float highAlpha,float lowBeta) {
    	if (mOnBPAlgoIndexListener != null) {
    		mOnBPAlgoIndexListener.onBPAlgoIndex(delta, theta, lowAlpha, highAlpha, lowBeta);
    	}		
    }    
    public static void NskAlgoYYAlgoIndexListener(float mood) {
    	if (mOnYYAlgoIndexListener != null) {
    		mOnYYAlgoIndexListener.onYYAlgoIndex(mood);
    	}		
    }   
    public static void NskAlgoETAlgoIndexListener(float blinkStrength) {
    	if (mOnETAlgoIndexListener != null) {
    		mOnETAlgoIndexListener.onETAlgoIndex(blinkStrength);
    	}		
    } 
    /**
     * Turns the raw quality code into a BCQ type: 2 maps to VALID, 3 to BOTH, and every other
     * value, for example 0 or 1, falls through to VALUE; interest and the boolean flag pass
     * through untouched.
     */
    public static void NskAlgoCPAlgoIndexListener(int cpBcq,float cpInterest, boolean cpCognitive) {
    	if (mOnCPAlgoIndexListener != null) {
    		// VALUE is the default, so any code other than 2 or 3 ends up here.
    		NskAlgoBCQType type = NskAlgoBCQType.NSK_ALGO_BCQ_TYPE_VALUE;
    		if(cpBcq==2)
    		{
    			type = NskAlgoBCQType.NSK_ALGO_BCQ_TYPE_VALID;
    		}    		
    		else if(cpBcq == 3)
    		{
    			type = NskAlgoBCQType.NSK_ALGO_BCQ_TYPE_BOTH;
    		}
    		mOnCPAlgoIndexListener.onCPAlgoIndex(type,cpInterest,cpCognitive);
    	}		
    } 
    /**
     * Applies the same 2 to VALID, 3 to BOTH, otherwise VALUE mapping as the CP forwarder, so a
     * change to that mapping has to be repeated in the CP, AL and CR forwarders.
     */
    public static void NskAlgoALAlgoIndexListener(int alBcq,float arousal, boolean alStability) {
    	if (mOnALAlgoIndexListener != null) {
    		NskAlgoBCQType type = NskAlgoBCQType.NSK_ALGO_BCQ_TYPE_VALUE;
    		if(alBcq==2)
    		{
    			type = NskAlgoBCQType.NSK_ALGO_BCQ_TYPE_VALID;
    		}    		
    		else if(alBcq == 3)
    		{
    			type = NskAlgoBCQType.NSK_ALGO_BCQ_TYPE_BOTH;
    		}
    		mOnALAlgoIndexListener.onALAlgoIndex(type,arousal,alStability);
    	}		
    } 
    public static void NskAlgoAPAlgoIndexListener(float ati) {
    	if (mOnAPAlgoIndexListener != null) {
    		mOnAPAlgoIndexListener.onAPAlgoIndex(ati);
    	}		
    } 
    /**
     * Same code-to-type mapping again; for example crBcq 2 reaches the listener as VALID together
     * with the unchanged critical value and stability flag.
     */
    public static void NskAlgoCRAlgoIndexListener(int crBcq,float critical, boolean crStability) {
    	if (mOnCRAlgoIndexListener != null) {
    		NskAlgoBCQType type = NskAlgoBCQType.NSK_ALGO_BCQ_TYPE_VALUE;
    		if(crBcq==2)
    		{
    			type = NskAlgoBCQType.NSK_ALGO_BCQ_TYPE_VALID;
    		}    		
    		else if(crBcq == 3)
    		{
    			type = NskAlgoBCQType.NSK_ALGO_BCQ_TYPE_BOTH;
    		}
    		mOnCRAlgoIndexListener.onCRAlgoIndex(type,critical,crStability);
    	}		
    } 
    /**
     * Passes the four float values through in their incoming order.
     */
    public static void NskAlgoFAlgoIndexListener(float anger,float sadness, float fear, float happiness) {
    	if (mOnFAlgoIndexListener != null) {
    		mOnFAlgoIndexListener.onFAlgoIndex(anger, sadness, fear, happiness);
    	}		
    }
    /**
     * The integer index and the float value are forwarded as received, with no mapping.
     */
    public static void NskAlgoF2AlgoIndexListener(int index,float rrs) {
    	if (mOnF2AlgoIndexListener != null) {
    		mOnF2AlgoIndexListener.onF2AlgoIndex(index, rrs);
    	}		
    } 
    /**
     * Passes four float values straight to the listener.
     */
    public static void NskAlgoMEAlgoIndexListener(float frustration,float workload, float distraction, float fatigue) {
    	if (mOnMEAlgoIndexListener != null) {
    		mOnMEAlgoIndexListener.onMEAlgoIndex(frustration, workload, distraction, fatigue);
    	}		
    } 
    /**
     * Passes three float values straight to the listener.
     */
    public static void NskAlgoME2AlgoIndexListener(float engagement,float sel, float attention) {
    	if (mOnME2AlgoIndexListener != null) {
    		mOnME2AlgoIndexListener.onME2AlgoIndex(engagement, sel, attention);
    	}		
    }     
    /**
     * Hands the reason and new state integers to the state listener unchanged; their meanings are
     * not decoded here.
     */
    public static void NskAlgoSdkStateChangeListener(int reason, int newState) {
		if (mOnStateChangeListener != null) {
			mOnStateChangeListener.onStateChange(reason,newState);
		}		    	    	
    }
    
    /**
     * Each interface is the callback for one forwarder, and an implementation runs on whatever
     * thread invoked that static forwarder.
     */
    public interface OnStateChangeListener {
    	public void onStateChange(int reason, int newState);
    }
    
    public interface OnSignalQualityListener {
    	public void onSignalQuality(int level);
    }
    
    public interface OnAttAlgoIndexListener {
    	public void onAttAlgoIndex(int level);
    }
    
    public interface OnMedAlgoIndexListener {
    	public void onMedAlgoIndex(int level);
    }
    
    public interface OnEyeBlinkDetectionListener {
    	public void onEyeBlinkDetect(int strength);
    }
    public interface OnBPAlgoIndexListener {
       	public void onBPAlgoIndex(float delta,float theta,float lowAlpha,float highAlpha,float lowBeta);
    } 
    public interface OnYYAlgoIndexListener {
       	public void onYYAlgoIndex(float mood);
    } 
    public interface OnETAlgoIndexListener {
       	public void onETAlgoIndex(float blinkStrength);
    } 
    /**
     * The type argument is the BCQ type mapped from the raw code in NskAlgoCPAlgoIndexListener,
     * not the raw integer.
     */
    public interface OnCPAlgoIndexListener {
       	public void onCPAlgoIndex(NskAlgoBCQType type,float interest,boolean isStable);
    } 
    /**
     * Receives the mapped BCQ type plus the arousal value and the stability flag from
     * NskAlgoALAlgoIndexListener.
     */
    public interface OnALAlgoIndexListener {
       	public void onALAlgoIndex(NskAlgoBCQType type,float level,boolean isStable);
    } 
    public interface OnAPAlgoIndexListener {
       	public void onAPAlgoIndex(float level);
    } 
    /**
     * Receives the mapped BCQ type plus the critical value and the stability flag from
     * NskAlgoCRAlgoIndexListener.
     */
    public interface OnCRAlgoIndexListener {
       	public void onCRAlgoIndex(NskAlgoBCQType type,float level,boolean isStable);
    } 
    public interface OnFAlgoIndexListener {
    	public void onFAlgoIndex(float anger,float sadness,float fear,float happiness);
    }
    /**
     * Gets the index and the float value exactly as NskAlgoF2AlgoIndexListener received them.
     */
    public interface OnF2AlgoIndexListener {
    	public void onF2AlgoIndex(int index,float rrs);
    }
    public interface OnME2AlgoIndexListener {
    	public void onME2AlgoIndex(float engagement,float sel,float attention);
    }
    /**
     * Parameter order matches NskAlgoMEAlgoIndexListener, which forwards its four floats in the
     * same order.
     */
    public interface OnMEAlgoIndexListener {
    	public void onMEAlgoIndex(float frustration,float workload,float distraction,float fatigue);
    }
}
