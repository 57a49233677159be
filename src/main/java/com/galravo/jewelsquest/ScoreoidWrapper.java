package com.galravo.jewelsquest;

import android.app.Activity;
import android.content.SharedPreferences;

import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.XmlReader;
import com.badlogic.gdx.utils.XmlReader.Element;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.ByteArrayBuffer;

/**
 * Thin client for the Scoreoid web API. Every call is a blocking form POST, and results are handed
 * back through the "Settings" shared preferences, so call these methods off the UI thread.
 */
public class ScoreoidWrapper{
	private final String APIKey = "YOUR_API_KEY"; //your api key
	private final String GAME_ID = "YOUR_GAME_ID"; //your game id at Scoreoid
	
	public String userName = ""; //username of the logged-in user
	public String strListFriends = ""; //list of friends(username) separate by a ","	

	private Activity _parent;
	HttpPost httpPost = null;
    DefaultHttpClient httpClient;
    HttpContext localContext;
    HttpResponse response = null;
    
    private final String SCOREOID_URL = System.getProperty("jewelsquest.scoreoid", "https://api.scoreoid.com/v1/"); //default url for all request
    
    private final String CREATE_SCORE_FUNC = "createScore"; //submit user score
    private final String GET_BEST_SCORE_FUNC = "getBestScores"; //get best scores of a level
    private final String GET_PLAYER_FIELD_FUNC = "getPlayerField"; //get specific field of specific player;
    private final String UPDATE_PLAYER_FIELD_FUNC = "updatePlayerField"; //update specific field of specific player;
    private final String GET_PLAYER_SCORE_FUNC = "getPlayerScores"; //get all submitted score of specific player 
    
    //init function to setup scoreoid wrapper
	public ScoreoidWrapper(Activity activity) {
		_parent = activity;
		
    	HttpParams myParams = new BasicHttpParams();
    	HttpConnectionParams.setConnectionTimeout(myParams, 10000);
    	HttpConnectionParams.setSoTimeout(myParams, 10000);
    	try {
	        SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
	
	        HttpParams params = new BasicHttpParams();
	        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
	        HttpProtocolParams.setContentCharset(params, "UTF-8");
			
	        SchemeRegistry registry = new SchemeRegistry();
	        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
	        registry.register(new Scheme("https", sf, 443));
			
	        ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);
	        httpClient = new DefaultHttpClient(ccm, params);   
        }catch (Exception e) {
        	System.out.println("My error:"+e.getMessage());
             e.printStackTrace();
        }
    	localContext = new BasicHttpContext();
	}
	
	//wrapper function for all function
    String webInvoke(String methodName,List<NameValuePair> params){
    	 
         // httpPost and response are fields, so each call replaces the previous request's objects.
         httpPost = new HttpPost(SCOREOID_URL+methodName);
         
         // Stays empty when anything in the request or read fails, so callers get "" rather than
         // an exception and must handle that case.
         String data = "";
         try{
	         httpPost.setEntity(new UrlEncodedFormEntity(params));
	         
	         response = httpClient.execute(httpPost);
	    
	         InputStream is = response.getEntity().getContent();
	         BufferedInputStream bis = new BufferedInputStream(is);
	         ByteArrayBuffer baf = new ByteArrayBuffer(20);
	         int current = 0;
	         while((current = bis.read()) != -1){
	        	 baf.append((byte)current);
	         }
            
	         // This decodes with the platform default charset, not the UTF-8 set on the request
	         // params.
	         data = new String(baf.toByteArray());
	        
     	}catch (Exception e) {
             System.out.println("Error "+methodName+":"+e.getMessage());
             e.printStackTrace();
        }
    	
    	return data;
    }
    
    //this function syncs the local scores with the scores on the scoreoid server and submits the local ones.
    public void submitAllScore(){
    	SharedPreferences prefs =  _parent.getSharedPreferences("Settings", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
    	// Server scores are fetched before the local loop so the loop below sees the merged
    	// values.
    	Hashtable<Integer,Coord> listScore = getAllUserBestScore(); //get all submitted score of the current user
		List<Integer> lstNotSubmit = new ArrayList<Integer>(); //levels whose local score was replaced by the server score; these are not submitted again
		// Starts at 1, so level 1 is marked active even when the server returns no scores.
		int maxLevel = 1; //this variable will keep the index of maximum level;
		for(Map.Entry<Integer, Coord> entry : listScore.entrySet()) {
			int key = entry.getKey(); //get the key (level number) of each submitted score
			if(key>maxLevel) maxLevel = key;
			// Server and star values replace local ones only when the server score is strictly
			// higher. For example, local 300 and server 500 on level 3 gives local 500 with the
			// server's stars, and level 3 is not resent.
			if(prefs.getInt("Score"+key, 0)<entry.getValue().x){ //check if the server score is higher than the local one
				//if so, we override the score of current level by updating the shared pref (locally) with server data
				editor.putInt("Score"+key, entry.getValue().x);
				editor.putInt("Star"+key, entry.getValue().y);
				//and we also add this level to not submitted list for further handle
				lstNotSubmit.add(key);
			}
		}
		//update the active level
		for(int i=1;i<=maxLevel;i++){
			editor.putBoolean("Active"+i, true);
		}
		//save all changes
		editor.commit();
		
		int level = 1;
		
		//go through all active levels and submit their scores
		while(prefs.getBoolean("Active"+level, false)){
			if(!lstNotSubmit.contains(level)){
				// Levels with no positive local score are never sent.
				if(prefs.getInt("Score"+level, 0)>0){
					submitScore(level,prefs.getInt("Score"+level, 0),prefs.getInt("Star"+level, 0));					
				}
			}	
			level++;
		}
    }
    
    //this function used to submit user score
    public void submitScore(int level,int score,int star){
    	// With no user logged in nothing is sent and the SubmittingScore flag is left unchanged.
    	if(!userName.equals("")){ //we just send when user logged in
	    	try{
	    		String function = CREATE_SCORE_FUNC; //function name
	            
	            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
	            
	            nameValuePairs.add(new BasicNameValuePair("api_key", APIKey));
	            nameValuePairs.add(new BasicNameValuePair("game_id", GAME_ID));
	            nameValuePairs.add(new BasicNameValuePair("response", "XML"));
	            nameValuePairs.add(new BasicNameValuePair("username", userName));
	            nameValuePairs.add(new BasicNameValuePair("score", ""+score));
	            nameValuePairs.add(new BasicNameValuePair("difficulty", ""+level)); //note: on scoreoid, they don't call level, they call difficulty
	            nameValuePairs.add(new BasicNameValuePair("data", ""+star)); //this is not required, I just use to save user's star to the server.
	           
	            webInvoke(function,nameValuePairs);
	            
			    SharedPreferences prefs =  _parent.getSharedPreferences("Settings", Activity.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				// Cleared only after the request returns, whether or not it succeeded, because
				// webInvoke does not throw.
				editor.putBoolean("SubmittingScore" , false);
				editor.commit();
      		}catch (Exception e) {
                System.out.println("My error:"+e.getMessage());
                e.printStackTrace();
			}
    	}
    }
    
    //this function used to get the list of friends' scores for specific level.
    public void getFriendBestScore(int level){
    	SharedPreferences prefs =  _parent.getSharedPreferences("Settings", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// LoadingFriendScore is cleared on both branches so anything waiting on it stops even when
		// no request is made.
		if(!strListFriends.equals("") && GameHelper.isHaveNetwork(_parent)){
	    	String function = GET_BEST_SCORE_FUNC; //getting the function name
    		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
	        nameValuePairs.add(new BasicNameValuePair("api_key", APIKey));
	        nameValuePairs.add(new BasicNameValuePair("game_id", GAME_ID));
	        nameValuePairs.add(new BasicNameValuePair("response", "XML"));
	        nameValuePairs.add(new BasicNameValuePair("order_by","score"));
	        nameValuePairs.add(new BasicNameValuePair("order","desc"));
	        nameValuePairs.add(new BasicNameValuePair("limit", "10"));   //this is the number of users that we want to receive. In general, I just show top 10 users
	        nameValuePairs.add(new BasicNameValuePair("difficulty", ""+level));
	        // The current user is appended so their own score is ranked alongside friends.
	        nameValuePairs.add(new BasicNameValuePair("usernames", strListFriends+","+userName)); //the user list separated by "," --> only get scores of these users
	        
	        //After finishing all the list, we will call the webInvoke(), which is a wrapper function of Scoreoid. This function will return result in
	        //xml raw format. You might want to parse to get more detail but I just simply get username and score. Username is separate by "," and score is separate by ","
	        
            String result = webInvoke(function,nameValuePairs);
            
            XmlReader xml = new XmlReader();
			Element xml_element = xml.parse(result);
				
			// A failed request gives "", which parses to null: no friend scores, as for none found.
			Array<Element> lstEle = xml_element != null ? xml_element.getChildrenByName("player") : new Array<Element>();
			
			String lstUserName = "";
			String lstUserScore = "";
			// FriendUserName and FriendUserScore are parallel lists: the n-th name belongs to the
			// n-th score. A player is skipped from both lists together when the score is empty or
			// "0".
			for(Element ele : lstEle){
				Element tempEle = ele.getChildByName("score");
				if(tempEle!=null){
					//sometimes, user can login and do nothing on the game, that's mean, they didn't submit score to the server. Because of this,
					//we must check condition (!tempEle.getAttribute("score").equals("")) and (!tempEle.getAttribute("score").equals("0")) to
					//make sure we only get correct value.
					if(!tempEle.getAttribute("score").equals("") && !tempEle.getAttribute("score").equals("0")){
						lstUserName+=ele.getAttribute("username")+",";
						lstUserScore+=tempEle.getAttribute("score")+",";
					}
				}
			}
			// This drops the trailing comma. With no qualifying players, both lists are stored as
			// "".
			if(!lstUserName.equals("")) lstUserName = lstUserName.substring(0,lstUserName.length()-1);
			if(!lstUserScore.equals("")) lstUserScore = lstUserScore.substring(0,lstUserScore.length()-1);	

            
    	   	editor.putString("FriendUserName" , lstUserName);
        	editor.putString("FriendUserScore" , lstUserScore);
        	editor.putBoolean("LoadingFriendScore" , false);
    	   	editor.commit();
		}else{
			editor.putBoolean("LoadingFriendScore" , false);
			editor.commit();
		}
    }
    
    //returns the best submitted score and stars of the current user for each level, keyed by level.
    public Hashtable<Integer,Coord> getAllUserBestScore(){
    	Hashtable<Integer,Coord> listScore = new Hashtable<Integer,Coord>();
        if(!userName.equals("")){
        	System.out.println("Username: "+userName);
	    	try{
	    		String function = GET_PLAYER_SCORE_FUNC;
	            
	            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
	            
	            nameValuePairs.add(new BasicNameValuePair("api_key", APIKey));
	            nameValuePairs.add(new BasicNameValuePair("game_id", GAME_ID));
	            nameValuePairs.add(new BasicNameValuePair("response", "XML"));
	            nameValuePairs.add(new BasicNameValuePair("username", userName));
	            // At most 200 records are fetched, so levels whose only scores lie beyond that are
	            // missing from the map.
	            nameValuePairs.add(new BasicNameValuePair("limit", "200"));   //We will not get more than 200 scores
	         
	            String result = webInvoke(function,nameValuePairs);
	            
				XmlReader xml = new XmlReader();
				Element xml_element = xml.parse(result);
					
				Array<Element> lstEle = xml_element.getChildrenByName("score");
				
				for(Element ele : lstEle){
					// An exception on any record ends the loop, and the levels collected so far
					// are still returned.
					int level = Integer.parseInt(ele.getAttribute("difficulty"));
					int score = Integer.parseInt(ele.getAttribute("score"));
					int star=0;
					// A record without a data attribute counts as 0 stars.
					if(!ele.getAttribute("data").equals("")) star = Integer.parseInt(ele.getAttribute("data"));
					
					// Keeps the highest score per level. Stars come from the same record, not the
					// maximum stars. On a tie the first record seen is kept.
					if(listScore.containsKey(level)){
						if(listScore.get(level).x<score)
							listScore.put(level, new Coord(score,star));
					}else listScore.put(level, new Coord(score,star));
				}
				
				
	      		}catch (Exception e) {
	             System.out.println("My error:"+e.getMessage());
			}
    	}
        return listScore;
    }
    
    
    /**
     * Stores in MapLevel one last level per entry of strListFriends, in the same order (a single 0,
     * no friend on any level, when there are no friends or no network), then clears LoadingMapLevel.
     */
    public void getListFriendLastLevel(){
    	SharedPreferences prefs =  _parent.getSharedPreferences("Settings", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		 
		if(!strListFriends.equals("") && GameHelper.isHaveNetwork(_parent)){ 
			// A limit of -1 keeps empty entries, so "a,,b" yields three slots. The empty one maps
			// to 0 and keeps MapLevel aligned with the friend list.
			String[] lstUserId = strListFriends.split(",",-1);
			String strLastLevel = "";
			for(String uid: lstUserId){
		    	// This makes one blocking request per friend, in sequence.
		    	int lastLevel = getUserLastLevel(uid);
		    	strLastLevel+=lastLevel+",";
			}
			if(!strLastLevel.equals("")) strLastLevel = strLastLevel.substring(0,strLastLevel.length()-1);
			editor.putString("MapLevel", strLastLevel);
			editor.putBoolean("LoadingMapLevel", false);
			editor.commit();
		}else{
			editor.putString("MapLevel", "0");
			editor.putBoolean("LoadingMapLevel", false);
			editor.commit();
		}
    }
    
    
    /**
     * Returns 0 for an empty name, an empty response or a value that is not a number, so callers
     * cannot tell "no level" from "request failed".
     */
    public int getUserLastLevel(String _userName){
    	int lastLevel = 0;
        if(!_userName.equals("")){
	    	String function = GET_PLAYER_FIELD_FUNC;
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("api_key", APIKey));
            nameValuePairs.add(new BasicNameValuePair("game_id", GAME_ID));
            nameValuePairs.add(new BasicNameValuePair("response", "XML"));
            nameValuePairs.add(new BasicNameValuePair("username", _userName));
            nameValuePairs.add(new BasicNameValuePair("field","last_level")); //player field holding the last reached level
         
            String result = webInvoke(function,nameValuePairs);
            if(!result.equals("")){
				XmlReader xml = new XmlReader();
				Element xml_element = xml.parse(result);
				
				if(xml_element!=null){
					// The root element's text is expected to be the plain integer value of the
					// last_level field; an empty field or an error message counts as no level.
					try {
						lastLevel = Integer.parseInt(xml_element.getText());
					} catch (NumberFormatException e) {
					}
				}
            }
        }
        return lastLevel;
    }
    
    
    /**
     * This writes the player field that getUserLastLevel reads. Nothing is sent when no user is
     * logged in.
     */
    public void updateUserLastLevel(int level){
        if(!userName.equals("")){
	    	String function = UPDATE_PLAYER_FIELD_FUNC;
            
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            
            nameValuePairs.add(new BasicNameValuePair("api_key", APIKey));
            nameValuePairs.add(new BasicNameValuePair("game_id", GAME_ID));
            nameValuePairs.add(new BasicNameValuePair("response", "XML"));
            nameValuePairs.add(new BasicNameValuePair("username", userName));
            nameValuePairs.add(new BasicNameValuePair("field","last_level")); 
            nameValuePairs.add(new BasicNameValuePair("value",""+level)); 
         
            webInvoke(function,nameValuePairs);
        }
    }
    
    
      
}
