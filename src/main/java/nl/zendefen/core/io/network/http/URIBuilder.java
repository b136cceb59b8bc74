/*
 * A mutable builder for java.net.URI values: fromUri splits an existing URI into scheme, user
 * name, password, host, port, path, query and fragment, the setters change single parts, and
 * buildUri puts them back together. Scheme and host are checked when they are set and again before
 * building, so a builder with neither set cannot produce a URI. toString renders the built URI, or
 * a fixed marker when building fails.
 */
package nl.zendefen.core.io.network.http;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Objects;

public class URIBuilder{
    
    /**
     * Null and empty are both rejected, because a URI with an authority needs a scheme to be
     * absolute.
     */
    private static void assertScheme(String scheme){
        if(scheme == null || scheme.isEmpty()){
            throw new IllegalArgumentException("Scheme may not be null or empty!");
        }
    }
    
    private static void assertHost(String host){
        if(host == null || host.isEmpty()){
            throw new IllegalArgumentException("Host may not be null or empty!");
        }
    }
    
    /**
     * The path, query and fragment come from the URI's raw getters, so escaped delimiters such as
     * %26 stay escaped; the other parts come from the decoded getters. setHost and setScheme throw
     * IllegalArgumentException for a URI that has no host or no scheme, such as a relative
     * reference. getPort returns -1 when no port is given, and the URI constructor treats -1 as no
     * port.
     */
    public static URIBuilder fromUri(URI uri) {
        Objects.requireNonNull(uri);
    
        URIBuilder builder = new URIBuilder();
        builder.setHost(uri.getHost());
        builder.setScheme(uri.getScheme());
        builder.setPort(uri.getPort());
        builder.setFragment(uri.getRawFragment());
        builder.setParameters(uri.getRawQuery());
        builder.setUserInfo(uri.getUserInfo());
        builder.setPath(uri.getRawPath());
    
        return builder;
    }
    
    /**
     * Runs again at build time because the fields start as null, and only the setters check them.
     */
    private void assertMinimal(){
        assertScheme(scheme);
        assertHost(host);
    }
    
    public void setScheme(String scheme){
        assertScheme(scheme);
        this.scheme = scheme;
    }
    
    public void setHost(String host){
        assertHost(host);
        this.host = host;
    }
    
    /**
     * Returns null only when both parts are absent, so that the URI has no user info section at
     * all. With only a password set, the result is ":p".
     */
    private String getUserInfoString(){
        if(username == null && password == null){
            return null;
        }
    
        String uinfo = "";
        if(username != null){
            uinfo += this.username;
        }
        if(password != null){
            uinfo += ":" + password;
        }
        
        return uinfo;
    }
    
    /**
     * Both fields are cleared first, so a null argument leaves no old credentials behind. The
     * split happens at the first colon: "u:p:x" gives user name "u" and password "p:x". Without a
     * colon, the whole string is the user name.
     */
    private void setUserInfo(String userinfo){
        username = null;
        password = null;
        
        if(userinfo != null) {
            String username = userinfo;
            String password = null;
    
            int pos = userinfo.indexOf(':');
            if (pos != -1) {
                username = userinfo.substring(0, pos);
                password = userinfo.substring(pos + 1);
            }
    
            this.username = username;
            this.password = password;
        }
    }
    
    /**
     * The multi-argument URI constructor quotes characters that are not allowed in the user info
     * and host. The path, query and fragment are kept escaped, as fromUri reads them, and are
     * appended as they are, because that constructor would quote each '%' again. The path is
     * either empty or starts with "/".
     */
    public URI buildUri() throws URISyntaxException{
        assertMinimal();
        
        return new URI(new URI(
                scheme,
                getUserInfoString(),
                host,
                port == null ? -1 : port,
                null,
                null,
                null
        ) + (path == null ? "" : path)
                + (parameters == null ? "" : "?" + parameters)
                + (fragment == null ? "" : "#" + fragment));
    }
    
    @Override
    public String toString() {
        // Any failure, including the IllegalArgumentException from assertMinimal, is turned into
        // the marker string, so toString never throws.
        try{
            return buildUri().toString();
        } catch (Exception e) {
            return "<INVALID>";
        }
    }
    
    private String fragment;
    private String host;
    private String parameters;
    private String password;
    private String path;
    private Integer port;
    private String scheme;
    private String username;
    
    public String getFragment(){
        return this.fragment;
    }
    
    public String getHost(){
        return this.host;
    }
    
    public String getParameters(){
        return this.parameters;
    }
    
    public String getPassword(){
        return this.password;
    }
    
    public String getPath(){
        return this.path;
    }
    
    public Integer getPort(){
        return this.port;
    }
    
    public String getScheme(){
        return this.scheme;
    }
    
    public String getUserName(){
        return this.username;
    }
    
    public void setFragment(String fragment){
        this.fragment = fragment;
    }
    
    public void setParameters(String parameters){
        this.parameters = parameters;
    }
    
    public void setPassword(String password){
        this.password = password;
    }
    
    public void setPath(String path){
        this.path = path;
    }
    
    public void setPort(Integer port){
        this.port = port;
    }
    
    public void setUserName(String username){
        this.username = username;
    }
    
}
