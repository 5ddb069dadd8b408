/*
 * Wraps a Context to ask ConnectivityManager whether an active network exists and is connected.
 */
package com.wellavan.deepfreezecloudconnector.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectionDetector {

	private Context _context;
	 
    public ConnectionDetector(Context context){
        this._context = context;
    }
 
    public Boolean IsConnectedtoInternet(){
		Boolean isConnected = false;
    	ConnectivityManager connectivityManager = 
    			(ConnectivityManager) _context.getSystemService(Context.CONNECTIVITY_SERVICE);
    	NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
    	// True only when an active network exists and reports both available and connected; with
    	// no active network the result is false.
    	if(activeNetworkInfo != null && 
    			activeNetworkInfo.isAvailable() && 
    			activeNetworkInfo.isConnected()){
    		isConnected = true;
    	}
    	return isConnected;
    }
}
