/*
 * Builds and runs one HTTP call through HttpURLConnection and returns a typed result. A subclass
 * sets method, URL, authorization, headers and parameters through the protected fluent setters.
 * execute then takes the subclass body and hands it to send, which validates, opens the
 * connection, applies headers, writes data and checks the status. A 2xx reply whose Content-Type
 * contains application/json is mapped by Gson onto the subclass's type argument, and any other
 * reply goes to handleResponse. Global headers are static and shared by every instance.
 */
package com.telterel.addressbook.api.requests;

import com.telterel.addressbook.api.entity.AccessToken;
import com.telterel.addressbook.api.entity.Authorization;
import com.telterel.addressbook.api.exceptions.FullContactApiException;
import com.telterel.addressbook.api.exceptions.RequestNotConfiguredException;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.ParameterizedType;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public abstract class ApiRequest<T> {

    /**
     * Static, so it is shared by every request. These headers are applied before the per-request
     * ones, so a per-request header with the same name replaces the global value on the
     * connection.
     */
    private static Map<String,String> _globalHeaders = new HashMap<String, String>();

    private Authorization _authorization;

    /**
     * Replaced by each send. The private helpers below read it, so they only work while a send is
     * in progress.
     */
    private HttpURLConnection _connection;
    private String _method;
    private String _url;
    private Map<String, String> _headers = new HashMap<String, String>();
    private Map<String, Object> _params = new HashMap<String, Object>();
    private String _encoding = "UTF-8";
    /**
     * When true, parameters go into the query string even for methods other than GET and DELETE.
     * If there is also no body, addData writes them again as a form body.
     */
    private boolean hasQueryString = false;

    // Response type is taken from the subclass's generic type argument
    private Class<T> responseType = (Class<T>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];

    /**
     * Parses the text as a JSON object before Gson maps it onto responseType, so a JSON array or
     * scalar reply fails in getAsJsonObject.
     */
    private T fromResponseString(String response){
        Gson gson = new Gson();

        JsonParser parser = new JsonParser();
        JsonObject jsonObject = parser.parse(response).getAsJsonObject();

        return gson.fromJson(jsonObject, responseType);
    }

    private void appendHeaders(){
        for(String key : _globalHeaders.keySet()){
            _connection.setRequestProperty(key, _globalHeaders.get(key));
        }
        for(String key : _headers.keySet()){
            _connection.setRequestProperty(key, _headers.get(key));
        }
    }

    private void writeToOutput(InputStream in) throws IOException{
        // Output must be enabled before getOutputStream can be called.
        _connection.setDoOutput(true);
        OutputStream out = _connection.getOutputStream();

        byte[] buffer = new byte[10240];
        int bytesRead;
        // Copies up to 10240 bytes per read and stops when read returns 0 or -1.
        while((bytesRead = in.read(buffer,0,buffer.length)) > 0){
            out.write(buffer,0,bytesRead);
        }

        // Closes both streams, including the caller's input stream.
        out.flush();
        out.close();
        in.close();
    }

    /**
     * Builds key=value pairs joined by &, with authorization first as accessToken or apiKey
     * depending on its class. Parameter values are URL-encoded with _encoding, and keys are not.
     * Example: an access token plus {email=a b} gives accessToken=<value>&email=a+b. Pairs after
     * the first follow HashMap order, not insertion order. The result is empty when there is
     * neither authorization nor any parameter.
     */
    private String getParametersAsString() throws UnsupportedEncodingException {
        StringBuilder paramString = new StringBuilder();

        if(_authorization != null){
            paramString.append(String.format("%s=%s", _authorization instanceof AccessToken ? "accessToken" : "apiKey", _authorization.getValue()));
        }

        for(String key : _params.keySet()){
            // Puts the separator only before later pairs, so the string never starts with &.
            if(paramString.length() > 0){
                paramString.append("&");
            }

            paramString.append(String.format("%s=%s", key, URLEncoder.encode(_params.get(key).toString(), _encoding)));
        }

        return paramString.toString();
    }

    private Boolean isGetOrDelete(){
        // Compares case-insensitively, so "get" also counts. send rejects a null method before
        // this is reached.
        return _method.toUpperCase().equals("GET") || _method.toUpperCase().equals("DELETE");
    }

    public void setHasQueryString(boolean hasQuery){
        this.hasQueryString = hasQuery;
    }

    /**
     * Adds ? and the parameter string for GET, for DELETE, or when hasQueryString is set. With
     * nothing to add, the URL ends in a bare ?.
     */
    private URL getURL() throws UnsupportedEncodingException, MalformedURLException {
        String fullUrl = _url;
        if(isGetOrDelete()|| hasQueryString){
            fullUrl = String.format("%s?%s", _url, getParametersAsString());
        }

        return new URL(fullUrl);
    }

    /**
     * For methods other than GET and DELETE, a subclass body takes priority and is streamed as is.
     * Without one, the parameters are sent form-encoded, and nothing is written when the parameter
     * string is empty.
     */
    private void addData(InputStream body) throws IOException {
        if(!isGetOrDelete()){
            if(body != null){
                writeToOutput(body);
            }
            else{
                // Checks only the per-request headers, so a global Content-Type is overwritten by
                // the form type here.
                if(!_headers.containsKey("Content-Type")){
                    _connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                }

                String parameterString = getParametersAsString();

                if(parameterString.length() > 0){
                    writeToOutput(new ByteArrayInputStream(parameterString.getBytes()));
                }
            }
        }
    }

    /**
     * Reads the stream as UTF-8 line by line and ends each line with \n. The result therefore has
     * a trailing newline even when the body had none, and any \r\n is reduced to \n.
     */
    private String readStream(InputStream streamToRead) throws IOException{
        InputStreamReader inputStreamReader = new InputStreamReader(streamToRead, "UTF-8");
        BufferedReader in = new BufferedReader(inputStreamReader);
        String responseLine;
        StringBuilder response = new StringBuilder();
        while ((responseLine = in.readLine()) != null) {
            response.append(responseLine);
            response.append("\n");
        }
        in.close();

        return response.toString();
    }

    /**
     * Returns an empty string when the connection has no error stream.
     */
    private String getErrorResponse() throws IOException {
        InputStream errorStream = _connection.getErrorStream();

        String error = "";
        if(errorStream != null)
             error = readStream(errorStream);

        return error;
    }

    private String getResponse() throws IOException {
        return readStream(_connection.getInputStream());
    }


    protected ApiRequest setMethod(String method){
        _method = method;
        return this;
    }

    protected ApiRequest setUrl(String url){
        _url = url;
        return this;
    }

    protected ApiRequest setContentType(String contentType){
        _headers.put("Content-Type", contentType);
        return this;
    }

    protected ApiRequest setAuthorization(Authorization authorization) {
        _authorization = authorization;
        return this;
    }

    protected ApiRequest setRequestProperty(String name, Object value){
        _params.put(name, value);
        return this;
    }

    protected Object getRequestProperty(String name){
        return _params.containsKey(name) ? _params.get(name) : null;
    }

    public ApiRequest addHeader(String name, String value){
        _headers.put(name, value);
        return this;
    }

    /**
     * Each call opens a new connection. The method and headers are set before addData because
     * writing the body starts the request. getResponseCode then completes the exchange. Any status
     * outside 200–299 raises the API exception with the code and the error body; for example, 404
     * fails because it is 300 or more.
     */
    private T send(InputStream body) throws RequestNotConfiguredException, IOException, FullContactApiException {

        if (_url == null){
            throw new RequestNotConfiguredException("Url is required,");
        }

        if(_method == null){
            throw new RequestNotConfiguredException("Method is required.");
        }

        URL url = getURL();

        _connection = (HttpURLConnection) url.openConnection();
        _connection.setRequestMethod(_method);

        appendHeaders();

        addData(body);

        Integer statusCode = _connection.getResponseCode();
        if(statusCode < 200 || statusCode >= 300){
            throw new FullContactApiException(statusCode,getErrorResponse(),"Failed to execute api request");
        }

        String response = getResponse();

        // This local variable shadows the field and holds the reply's Content-Type header. Because
        // contains is used, a value such as application/json; charset=utf-8 still counts as JSON.
        String responseType = _connection.getHeaderField("Content-Type");
        if(responseType != null && responseType.contains("application/json")){
            return fromResponseString(response);
        }
        else{
            return handleResponse(response);
        }
    }


    /**
     * Returning null makes a POST or PUT send its parameters as form data instead of a body.
     */
    protected abstract InputStream getBody();
    protected abstract T handleResponse(String response);

    public T execute() throws RequestNotConfiguredException, IOException, FullContactApiException {
        return send(getBody());
    }

    /**
     * Affects every later request from any instance, because the map is static.
     */
    public static void setUserAgent(String userAgent){
        _globalHeaders.put("User-Agent", userAgent);
    }

    public static void addGlobalHeader(String name, String value){
        _globalHeaders.put(name, value);
    }




}
