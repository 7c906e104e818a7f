/*
 * Checks an incoming license SMS and, on acceptance, sends a TIMER_CONTROL broadcast carrying
 * "newLicense" and shows a toast.
 */
package com.renraro.swanmobile;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class License_Message{

    private String LicenseBody;
    private String LicenseResponse;
    
    public License_Message(SMS_Message sms_message, Context context) {   	
    	if(sms_message.Category == SMS_Message.SMSCategory.LIC ){
    		if(parseSMS(sms_message)){
            	// Notify the UI. 
                Intent intent = new Intent();
                intent.setAction("com.renraro.swanmobile.TIMER_CONTROL");
                intent.putExtra("newLicense",true);
                context.sendBroadcast(intent);  	
                Toast.makeText(context, context.getString(R.string.settings_license), Toast.LENGTH_LONG).show();	
    		} 		
    	}
    }
    
    private boolean parseSMS(SMS_Message sms){
    	boolean Valid=false;
    	int i=0;
    	int x=0,j=0;   	
		String message = sms.Messagebody;
		message = message + "\u00A7";  // Terminate the last field
	    try{
		    	// For "§LIC§SwanMobilePda§OK§", the separators after index 0 yield nothing, then
		    	// the body, then the response, leaving x at 3.
		    	if(message.substring(0,1).equals("§")){
			    	for (i =1;i< message.length(); i++) {
			    		if(message.substring(i,i+1).equals("§")){
			    			if(x==0) j=i;
			    			if(x==1) {
			    				LicenseBody=message.substring(j+1,i);
			    				j=i;
			    			}
			    			if(x==2) {
			    				LicenseResponse =message.substring(j+1,i); 	    				
			    				j=i;
			    			}
			    			x++;
			    		}	    		
			    	}
		    	}
				// The x==3 test comes first, so with fewer or more fields the body and response
				// are never compared, and the message is rejected.
				if(x==3 && LicenseBody.equals("SwanMobilePda") && LicenseResponse.equals("OK")) Valid = true;
    	}catch(Exception e){
    	}
    	return(Valid);
    }
}
