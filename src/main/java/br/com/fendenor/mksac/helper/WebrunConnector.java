/*
 * Sends form-encoded or multipart POST requests to a configured server and turns the replies into
 * success flags. Public operations build a parameter map, usually on an AsyncTask, and pass it to
 * callFlow. callFlow forms "<baseUrl>/<flow>.rule", adds the "sys" and "dataConnection" fields and
 * delegates to callUrl or multipartRequest. checkResult then decides whether the reply text means
 * success. When built from a Context, the URL and access token come from Preferences, and a 403
 * reply or logOut clears the token both here and in Preferences.
 */
package br.com.fendenor.mksac.helper;

import android.app.Activity;
import android.content.Context;
import android.net.ParseException;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import br.com.fendenor.mksac.R;
import br.com.fendenor.mksac.geofences.Constants;
import br.com.fendenor.mksac.utils.StringUtils;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.maps.model.LatLng;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.acra.ACRA;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebrunConnector {
	protected static final String TAG = "WebrunConnector";
	private static final String FLUXO_AUTENTICAR = "WSMobileAutenticarOS";
	private static final String FLUXO_CONFIRMAR_RECEBIMENTO = "WSMobileGcmConfirma";
	private static final String FLUXO_ANUNCIO_DIVULGADO = "WSSacAnunciosDivulgado";
	private static final String FLUXO_MOBILE_ZONA_WIFI = "WSSacAnuncios";

	/**
	 * Both are fixed at construction; the token changes only through setTokenAcesso, which makes
	 * isLogged false after a 403 reply or logOut.
	 */
	private String baseUrl=null, tokenAcesso = null;
	/**
	 * Only the Context constructor sets this. callFlow, hasValidUrl and setTokenAcesso read it, so
	 * paths through them need that constructor.
	 */
	private Context context;
	
	public interface UpdateViews{
        public void onUpdateViews();
    }
	
	public interface SyncProgressListener{
		public void onSyncStart();
		public void onUpdateTasks();
		public void onSyncStop(Boolean result, String message);
	}
	
	public WebrunConnector(Context context) {
		this.context = context;
		Preferences pref = Preferences.getInstance(context);
		this.baseUrl = pref.getServerUrl();
		this.tokenAcesso = pref.getTokenAcesso();
	}
	
	public WebrunConnector(String serverUrl, String tokenAcesso) {
		this.baseUrl = serverUrl;
		this.tokenAcesso = tokenAcesso;
	}

	public boolean isLogged(){
		return !StringUtils.isEmpty(this.tokenAcesso);
	}


	private String callFlow(String flowName, Map<String, String> params){
		 return callFlow(flowName, params, null, null);		
	}

	private String callFlow(String flowName, Map<String, String> params, String fileField, String fileUrl){
		// This fallback is a JSON object whose status is not "sucesso", so checkResult reports it
		// as a failure like any server error.
		if(!hasValidUrl()) return "{\"status\": \"error\", \"mensagem\": \"Servidor não configurado.\" }";
		String url = getBaseUrl() + flowName +  ".rule";
		
		// The caller's map is changed in place, and any "sys" it already holds is overwritten with
		// "MK0".
		params.put("sys", getSystemCode());
		String dataConnection = context.getString(R.string.webrun_dataconnection);
		if(!StringUtils.isEmpty(dataConnection))
			params.put("dataConnection", dataConnection);
		
		String result = null;
		
		// An upload needs both fileField and fileUrl. A missing file is only logged and yields a
		// null result, which checkResult treats as failure.
		if(fileField != null){
			File file = new File(fileUrl);
			try {
				InputStream fstrm = new FileInputStream(file);
				result = multipartRequest(url, params, fstrm, fileField);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}else{
			result = callUrl(url, params);
		}
		
		return result;
	}
	
	/**
	 * Blocks the calling thread until the task finishes or five seconds pass. A timeout,
	 * interruption or task failure returns false, while a timed-out task keeps running in the
	 * background.
	 */
	public boolean associaFace(final String nome_facebook,final String token_facebook,final String path_url_img,final String id_face,final String email) {
	AsyncTask<String, Void, Boolean> task = new AsyncTask<String, Void, Boolean>(){
	@Override
		protected Boolean doInBackground(String... params) {
					final Map<String, String> mapParams = new TreeMap<String, String>();
					mapParams.put("token", tokenAcesso);
					mapParams.put("nome_facebook",nome_facebook);
					mapParams.put("token_facebook",token_facebook);
					mapParams.put("path_url_img",path_url_img);
					mapParams.put("id_face",id_face);
					mapParams.put("email",email);


					String strResult = callFlow("WSSacAssociaFace", mapParams);
					return checkResult(strResult);
				}
	};

		try {
			return task.execute(new String[]{""}).get(5000, TimeUnit.MILLISECONDS);
		} catch (InterruptedException | ExecutionException
				| TimeoutException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Fire-and-forget: the checkResult outcome is computed but nothing reads it, and this returns
	 * at once.
	 */
	public void confirmarRecebimento(final String cd_evento){
		AsyncTask<String, Void, Boolean> task = new AsyncTask<String, Void, Boolean>(){
			@Override
			protected Boolean doInBackground(String... params) {
				final Map<String, String> mapParams = new TreeMap<String, String>();
				mapParams.put("token", tokenAcesso);
				mapParams.put("cd_evento", cd_evento);
				
				String strResult = callFlow(FLUXO_CONFIRMAR_RECEBIMENTO, mapParams );
				return checkResult(strResult);
			}
		};
		
		task.execute(new String[]{""});
	}


	public void entrouZonaInformarMK(final String cod,final String operacao){
		AsyncTask<String, Void, Boolean> task = new AsyncTask<String, Void, Boolean>(){
			@Override
			protected Boolean doInBackground(String... params) {
				final Map<String, String> mapParams = new TreeMap<String, String>();
				mapParams.put("token", tokenAcesso);
				mapParams.put("cod", cod);
				mapParams.put("operacao", operacao);

				String strResult = callFlow(FLUXO_ANUNCIO_DIVULGADO, mapParams);
				return checkResult(strResult);
			}
		};

		task.execute(new String[]{""});
	}
	/**
	 * Posts through callUrl to the call-me server stored in Preferences, bypassing callFlow. So
	 * there is no configured-server check, "sys" is "UR0" and no "dataConnection" is added.
	 * onPostExecute runs on the UI thread and reports the outcome with a toast.
	 */
	public void callMeExecute(final Activity activity, final String phoneNumber) {
		AsyncTask<String, Void, Boolean> task = new AsyncTask<String, Void, Boolean>(){
			@Override
			protected Boolean doInBackground(String... params) {
				final Map<String, String> mapParams = new TreeMap<String, String>();
				mapParams.put("dst", phoneNumber);
				mapParams.put("sys", "UR0");
				mapParams.put("ordem_solicitacao", "MKMOBILE");
				
				/*Dados do call me configurados anteriormente*/
				Preferences pref = Preferences.getInstance(context);				
				String url = pref.getCallMeServerUrl()+"/ura_inicia_ligacao_ligue_me_agora.rule";
				
				String strResult = callUrl(url, mapParams);
				return checkResult(strResult);
			}
			
			@Override
			protected void onPostExecute(Boolean result) {				
				if(result){
					Toast.makeText(activity, "Solicitação enviada com sucesso.", Toast.LENGTH_LONG).show();
				}else{
					Toast.makeText(activity, "Falha ao tentar contactar a central.", Toast.LENGTH_LONG).show();
				}
				
			}
		};
		
		task.execute(new String[]{tokenAcesso});
	}
	
	private String getBaseUrl(){
		return baseUrl.endsWith("/") ? baseUrl : baseUrl+"/";
	}
	
	private boolean hasValidUrl() {
		return !Preferences.isEmpty(this.context);
	}
	
	/**
	 * Synchronized, so requests through one instance run one at a time. Parameters go out in the
	 * map's iteration order, which is sorted keys for the TreeMap callers, and are encoded as
	 * ISO-8859-1. Any exception is returned as its message text instead of being thrown.
	 */
	private synchronized String callUrl(String url, Map<String, String> nameValuePairs){
		try {
			HttpPost post = new HttpPost(url);
			List<NameValuePair> nameValuePairList = new ArrayList<NameValuePair>(2);
			for (String key : nameValuePairs.keySet()){
				nameValuePairList.add(new BasicNameValuePair(key, nameValuePairs.get(key)));
			}
			post.setEntity(new UrlEncodedFormEntity(nameValuePairList, HTTP.ISO_8859_1));
			return executeMethod(post);

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return e.getMessage();
		} catch (IllegalArgumentException e) {
			return e.getMessage();
		} catch (Exception e){
			return e.getMessage();
		}
	}

	/**
	 * 200 returns the body. 403 clears the stored token and returns null. Any other code closes
	 * the body and returns "ERRO: " plus the code, e.g. "ERRO: 500". Transport or parse errors
	 * return null. So every case except 200 fails checkResult.
	 */
	private String executeMethod(final HttpPost method) {
		HttpClient client = new DefaultHttpClient();
		try {
			HttpResponse response = client.execute(method);
			StatusLine statusLine = response.getStatusLine();
			if(statusLine.getStatusCode() == HttpStatus.SC_OK){
				return EntityUtils.toString(response.getEntity());
			}else if (statusLine.getStatusCode() == HttpStatus.SC_FORBIDDEN) {
				setTokenAcesso(null);
				return null;
			}else{
				response.getEntity().getContent().close();
				Log.e("MK: SERVER ERROR", "StatusCode: " + statusLine.getStatusCode());
				return "ERRO: " + statusLine.getStatusCode();
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return null;
	}
	/**
	 * Fetches the zone list in the background and rebuilds state in onPostExecute on the UI
	 * thread. The caller's geofence list is appended to, not cleared.
	 */
	public void obterZonaWIFI(final List<Geofence> geofenceList) {
		new AsyncTask<String, Void, String>() {
			@Override
			protected String doInBackground(String... params) {
				return obterListaDeSinalWIFISync();

			}

			@Override
			protected void onPostExecute(String result) {
				try{
				// checkResult also accepts an object with status "sucesso". Such a reply makes the
				// JSONArray constructor throw, which is reported through ACRA before the landmark
				// map and zone table are cleared, so the previous zones stay.
				if(result != null && checkResult(result)){
					JSONArray jsonArray = new JSONArray(result);
					Constants.BAY_AREA_LANDMARKS.clear();
					DatabaseHelper db = new DatabaseHelper(context);
					db.removeAllZone();

					for (int i=0;i< jsonArray.length();i++){
						JSONObject jsonObj = new JSONObject(jsonArray.get(i).toString());
						Constants.BAY_AREA_LANDMARKS.put(jsonObj.getString("ID"),
								new LatLng(jsonObj.getDouble("latitude"), jsonObj.getDouble("longitude")));

						// Objects with "link_anuncio" are stored as announcement zones and the
						// rest as hotspot zones. Every getString field must be present, or a
						// JSONException stops the loop after the earlier zones were already
						// stored.
						if(jsonObj.has("link_anuncio")){
							db.insertZone(jsonObj.getString("ID"),jsonObj.getString("link_anuncio"),jsonObj.getString("msg_anuncio"),"","",jsonObj.getString("cod"),"","","");

						}else {
							db.insertZone(jsonObj.getString("ID"),"","",jsonObj.getString("auto_login"),jsonObj.getString("ssid"),jsonObj.getString("cod"),jsonObj.getString("token_hotspot"),jsonObj.getString("dns_hotspot"),jsonObj.getString("site_inicial"));

						}
					}
					// Landmarks are keyed by "ID", so duplicate IDs collapse: five objects with
					// two sharing an ID add four geofences, while the log below still reports
					// five.
					for (Map.Entry<String, LatLng> entry : Constants.BAY_AREA_LANDMARKS.entrySet()) {

							geofenceList.add(new Geofence.Builder()
									// Set the request ID of the geofence. This is a string to identify this
									// geofence.
									.setRequestId(entry.getKey())

									// Set the circular region of this geofence.
									.setCircularRegion(
											entry.getValue().latitude,
											entry.getValue().longitude,
											Constants.GEOFENCE_RADIUS_IN_METERS
									)

									// Set the expiration duration of the geofence. This geofence never
									// expires.
									.setExpirationDuration(Geofence.NEVER_EXPIRE)

									// Set the transition types of interest. Alerts are only generated for these
									// transitions: entry and exit.
									.setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER |
											Geofence.GEOFENCE_TRANSITION_EXIT)

									// Create the geofence.
									.build());


					}
						Log.d(TAG, "ZONAS DE WIFI Carregadas: " + jsonArray.length());
					}

			}catch (JSONException e){
				ACRA.getErrorReporter().handleSilentException(e);
				e.printStackTrace();
			}


				super.onPostExecute(result);
			}
		}.execute("");
	}
	/**
	 * Runs on the calling thread, so callers must keep it off the UI thread. Any exception from
	 * the request is reported and turned into null.
	 */
	public String obterListaDeSinalWIFISync() {
		final Map<String, String> mapParams = new TreeMap<String, String>();
		mapParams.put("token", tokenAcesso);

		try {
			return callFlow(FLUXO_MOBILE_ZONA_WIFI, mapParams);
		} catch (Exception e) {
			e.printStackTrace();
			ACRA.getErrorReporter().handleSilentException(e);
			return null;
		}

	}
	/**
	 * null or an "ERRO:" prefix fails. Text starting with "[" succeeds whenever it parses as an
	 * array, even "[]". Anything else must be an object whose "status" equals "sucesso" in any
	 * letter case, e.g. {"status":"SUCESSO"}. A missing "status" makes getString throw, so that
	 * fails too.
	 */
	private boolean checkResult(String serverResult){
		if(serverResult == null || serverResult.startsWith("ERRO:")){
			return false;
		}else if (serverResult.startsWith("[")){
			try {
				JSONArray jsonArray = new JSONArray(serverResult);
				if(jsonArray.length()>=0) {
					return true;
				}
			}catch (Exception e){
				// not a valid JSON array: treated as failure below
			}
		}else {
			try {
				JSONObject jObj = new JSONObject(serverResult);
				String status = jObj.getString("status");

				if (status == null)
					return false;

				return status.equalsIgnoreCase("sucesso");

			} catch (JSONException e) {
				e.printStackTrace();
				return false;
			}
		}
		return false;
	}
	
	@SuppressWarnings("resource")
	private String multipartRequest(String urlTo, Map<String, String> params, InputStream fstrm, String fieldName) {
	    String lineEnd = "\r\n";
	    String twoHyphens = "--";
	    String boundary =  "----FormBoundary" + Long.toString(System.currentTimeMillis()) + "*****";

		HttpURLConnection connection = null;
	    DataOutputStream outputStream = null;


	    String responseString = null;

	    int bytesRead = 0, bytesAvailable = 0, bufferSize = 0;
	    byte[] buffer;
	    int maxBufferSize = 1 * 1024 * 1024;

	    try
	    {
	        URL url = new URL(urlTo);
	        connection = (HttpURLConnection) url.openConnection();

	        // Allow Inputs & Outputs
	        connection.setDoInput(true);
	        connection.setDoOutput(true);
	        connection.setUseCaches(false);

	        // Enable POST method
	        connection.setRequestMethod("POST");

	        connection.setRequestProperty("Connection", "Keep-Alive");
	        connection.setRequestProperty("User-Agent", "Android Multipart HTTP Client 1.0");
	        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

	        outputStream = new DataOutputStream( connection.getOutputStream() );
	        
			outputStream.writeBytes(twoHyphens + boundary + lineEnd);
			outputStream.writeBytes("Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\""+ fieldName + ".jpg" + "\"" + lineEnd);
			outputStream.writeBytes("Content-Type: image/jpeg" + lineEnd);
			outputStream.writeBytes("Content-Transfer-Encoding: binary" + lineEnd);
			outputStream.writeBytes(lineEnd);

	         // Each chunk is sized by available() and capped at 1 MiB (1,048,576 bytes); the loop
	         // stops when a read returns 0 or -1.
	         bytesAvailable = fstrm.available();
	         bufferSize = Math.min(bytesAvailable, maxBufferSize);
	         buffer = new byte[bufferSize];

	         // read file and write it into form...
	         bytesRead = fstrm.read(buffer, 0, bufferSize);

	         while (bytesRead > 0)
	         {
	             outputStream.write(buffer, 0, bytesRead);
	             bytesAvailable = fstrm.available();
	             bufferSize = Math.min(bytesAvailable, maxBufferSize);
	             bytesRead = fstrm.read(buffer, 0, bufferSize);   
	         }

	         outputStream.writeBytes(lineEnd);
	         
	        for(String key : params.keySet()){
	        	outputStream.writeBytes(twoHyphens + boundary + lineEnd);
		        outputStream.writeBytes("Content-Disposition: form-data; name=\"" + key + "\"" + lineEnd);
		        outputStream.writeBytes("Content-Type: text/plain" + lineEnd);
		        outputStream.writeBytes(lineEnd);
		        // writeBytes keeps only the low byte of each char of the value.
		        outputStream.writeBytes(params.get(key));
		        outputStream.writeBytes(lineEnd);
	        }	        
	        
	        // Upload ended
	        outputStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

	        // responses from the server (code and message)
	        InputStream inputStream = connection.getInputStream();
	        responseString = StringUtils.convertStreamToString(inputStream);		
			
			fstrm.close();
			inputStream.close();
			outputStream.flush();
			outputStream.close();
			
	    }
	    catch (Exception e)
	    {
	         Log.e("MultipartRequest","Multipart Form Upload Error", e);
	         e.printStackTrace();
	         try { fstrm.close(); } catch (IOException ignored) { }
	         try { if (outputStream != null) outputStream.close(); } catch (IOException ignored) { }
	         if (connection != null) connection.disconnect();
	         return "error";
	    }
	    
		return responseString;
	}

	/**
	 * Clears the token in memory and in Preferences, so isLogged returns false afterwards.
	 */
	public void logOut() {
		setTokenAcesso(null);
	}

	/**
	 * Saved at once, so a new WebrunConnector built from a Context also starts without a token.
	 */
	private void setTokenAcesso(String token){
		this.tokenAcesso = token;
		Preferences pref = Preferences.getInstance(context);
		pref.setTokenAcesso(this.tokenAcesso);
		pref.save();
	}

	/**
	 * Sent as "sys" by every callFlow request.
	 */
	private String getSystemCode() {
		return "MK0";
	}
}
