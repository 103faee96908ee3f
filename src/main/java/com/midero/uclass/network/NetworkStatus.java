/*
 * Reports the type of the device's active network through one lazily created shared instance
 * backed by ConnectivityManager. Every getInstance call replaces the static context, so each query
 * uses the context from the most recent call, and getInstance must be called before any query.
 */
package com.midero.uclass.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkStatus {  
   private static NetworkStatus mNetworkState = null;  
   private static Context mContext=null;  
  
   private NetworkStatus(){  
     
   }  
  
   /**
    * Synchronized so concurrent first calls create a single instance; the context is overwritten
    * even when the instance already exists.
    */
   public synchronized static NetworkStatus getInstance(Context context){  
         mContext = context;  
           
         if(mNetworkState == null){  
             mNetworkState = new NetworkStatus();  
         }  
           
          return mNetworkState;  
   }  
   
  
   /**
    * True only when an active network exists and its type is TYPE_MOBILE; any active mobile-data
    * connection counts.
    */
   public boolean is3gNetworkConnected(){  
     
       boolean is3gConnected = false;  
         
       //3g    
       ConnectivityManager connMgr = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);  
       NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();  
       // getActiveNetworkInfo returns null when there is no default network, which reads as not
       // connected.
       if(networkInfo == null) {  
             is3gConnected = false;  
       }else{  
             if(networkInfo.getType() == ConnectivityManager.TYPE_MOBILE)  
            	 is3gConnected = true;  
       }   
        
       return is3gConnected;  
   }  
  
   public boolean isWifiConnected(){  
     
       boolean isWifiConnected = false;  
         
       ConnectivityManager connMgr = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);  
       NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();  
       if(networkInfo == null) {  
             isWifiConnected=false;  
       }else{  
             if(networkInfo.getType() == ConnectivityManager.TYPE_WIFI)  
            	 isWifiConnected = true;  
       }   
        
       return isWifiConnected;  
   }  
   
   /**
    * True for an active Wi-Fi or mobile network; any other active type, or no active network,
    * gives false.
    */
   public boolean isNetWorkEnable(){  
	     
       boolean isNetworkEnable = false;  
         
       ConnectivityManager connMgr = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);  
       NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();  
       if(networkInfo == null) {  
    	   isNetworkEnable=false;  
       }else{  
             if(networkInfo.getType() == ConnectivityManager.TYPE_WIFI|| networkInfo.getType() == ConnectivityManager.TYPE_MOBILE)
            	 isNetworkEnable = true;  
       }   
        
       return isNetworkEnable;  
   }  
  
}
