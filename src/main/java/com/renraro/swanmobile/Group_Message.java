/*
 * Parses an incoming group SMS into a GroupList and, if the body is valid, broadcasts it as
 * GROUPLIST_UPDATE to the group manager's receiver.
 */
package com.renraro.swanmobile;

import android.content.Context;
import android.content.Intent;

public class Group_Message{

    private GroupList grouplist;
    
    public Group_Message(SMS_Message sms_message, Context context) {	 
    	// SMS of other categories are ignored, and nothing is broadcast for them.
    	if(sms_message.Category == SMS_Message.SMSCategory.GRP){
    		if(parseSMS(sms_message)){
            	// Notify the UI. 
                Intent gi = new Intent();
                gi.setAction("com.renraro.swanmobile.GROUPLIST_UPDATE");
                gi.putExtra("newGroup",grouplist);
                context.sendBroadcast(gi);	    			 
    		}	
    	}
    }
    
    private boolean parseSMS(SMS_Message sms){
    	boolean Valid=false;
    	int i=0;
    	int x=0,j=0;   	
    	grouplist = new GroupList();
		String message = sms.Messagebody;
		// The appended section sign closes the last field, so every field ends at a separator.
		message = message + "\u00A7";  // Terminate the last field
	    try{
		    	if(message.substring(0,1).equals("§")){
			    	// For "§GRP§MY§A§B§", the separator at index 4 skips the first field, the one
			    	// at 7 yields subcategory "MY", and those at 9 and 11 yield the names A and B.
			    	for (i =1;i< message.length(); i++) {
			    		if(message.substring(i,i+1).equals("§")){ 
			    			if(x==0) j=i;
			    			if(x==1){
			    				grouplist.SubCategory = message.substring(j+1,i);
			    				j=i;
			    				// Valid only when the second field is MY or NOT; the first field
			    				// is never checked.
			    				if(grouplist.SubCategory.equals("MY") || grouplist.SubCategory.equals("NOT") ) Valid = true;
			    			}
			    			if(x>1) {
			    				GroupItem groupItem = new GroupItem();	
			    				groupItem.GroupName=message.substring(j+1,i);
			    				// Each name is stored twice, as plain text in Groups and as a
			    				// GroupItem in GroupsMembers.
			    				grouplist.Groups.add(message.substring(j+1,i));
			    				grouplist.GroupsMembers.add(groupItem);
			    				j=i;
			    			}    			
			    			x++;
			    		}	    		
			    	}
		    		
	    	}
    	}catch(Exception e){
    		LogService.getInstance().writeToLog("ERROR", "SwanMobile", "Error parsing Group SMS Message: "+ e.getMessage());
    	}
    	return(Valid);
    }
}
