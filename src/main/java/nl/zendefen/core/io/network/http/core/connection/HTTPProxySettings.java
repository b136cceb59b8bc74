/*
 * Proxy settings that can be serialized: the configuration type, protocol, endpoint, credentials
 * and an IPv4-only flag for auto-configuration. The getters repair fields that deserialization may
 * leave null by putting back the same defaults the field initializers use. toJavaProxy turns the
 * protocol and endpoint into a java.net.Proxy, and copyTo copies the settings into another
 * instance.
 */
package nl.zendefen.core.io.network.http.core.connection;

import java.net.Proxy;
import java.net.UnknownHostException;
import java.util.Objects;

import nl.zendefen.core.io.network.Endpoint;
import nl.zendefen.core.utils.json.SerializableBase;

public class HTTPProxySettings extends SerializableBase{
    
    public HTTPProxySettings(){}
    
    private HTTPProxyConfigType config_type = HTTPProxyConfigType.Manual;
    
    public HTTPProxyConfigType getConfigType(){
        if(config_type == null){ // could be on json deserialization
            config_type = HTTPProxyConfigType.Manual;
        }
        return config_type;
    }
    
    public void setConfigType(HTTPProxyConfigType config_type){
        Objects.requireNonNull(config_type);
        this.config_type = config_type;
    }
    
    private Boolean autoconfig_accept_ipv4_only = true;
    
    private HTTPProxyProtocol proxy_protocol = HTTPProxyProtocol.HTTP;
    
    public HTTPProxyProtocol getProtocol(){
        if(proxy_protocol == null){ // could be on json deserialization
            proxy_protocol = HTTPProxyProtocol.HTTP;
        }
        return proxy_protocol;
    }
    
    public void setProtocol(HTTPProxyProtocol proxy_protocol){
        Objects.requireNonNull(proxy_protocol);
        this.proxy_protocol = proxy_protocol;
    }
    
    private Endpoint proxy_ep = new Endpoint();
    
    /**
     * Creates an empty endpoint when the field is null, so callers can always read or change the
     * returned endpoint in place.
     */
    public Endpoint getProxyEndpoint(){
        if(proxy_ep == null){
            proxy_ep = new Endpoint();
        }
        return proxy_ep;
    }
    
    private String proxy_username = null;
    private String proxy_password = null;
    
    public String getProxyPassword(){
        return proxy_password;
    }
    
    public String getProxyUsername(){
        return proxy_username;
    }
    
    public void setProxyPassword(String pwd){
        this.proxy_password = pwd;
    }
    
    public void setProxyUsername(String username){
        this.proxy_username = username;
    }
    
    public boolean getAutoConfigAcceptIPv4Only(){
        if(autoconfig_accept_ipv4_only == null){ // could be on json deserialization
            autoconfig_accept_ipv4_only = true;
        }
        return this.autoconfig_accept_ipv4_only;
    }
    
    public void setAutoConfigAcceptIPv4Only(boolean val){
        this.autoconfig_accept_ipv4_only = val;
    }
    
    public Proxy toJavaProxy() throws UnknownHostException{
        // Resolving the endpoint's socket address may need a host name lookup, which is why
        // UnknownHostException can be thrown.
        return new Proxy(getProtocol().toJavaType(), getProxyEndpoint().getSocketAddress());
    }
    
    /**
     * The getters are used so that null fields are replaced by defaults in the target. The
     * endpoint is copied into a new object so the two settings do not share one. The
     * auto-configuration IPv4 flag is not copied.
     */
    public void copyTo(HTTPProxySettings other){
        Objects.requireNonNull(other);
        other.config_type = getConfigType();
        other.proxy_protocol = getProtocol();
        Endpoint ep = getProxyEndpoint();
        other.proxy_ep = new Endpoint(ep.getHost(), ep.getPort());
        other.proxy_username = this.proxy_username;
        other.proxy_password = this.proxy_password;
    }
    
}
