/*
 * Request authentication that sends cookies: it holds a CookieCollection and turns it into a
 * request header whenever getHeader is asked for one. getCookies returns the same collection, so
 * cookies added to it appear in the next header built.
 */
package nl.zendefen.core.io.network.http.core.auth;

import java.util.Objects;

import nl.zendefen.core.Logger;
import nl.zendefen.core.io.network.http.core.cookies.CookieCollection;
import nl.zendefen.core.io.network.http.core.headers.HttpHeader;

public class CookieAuth implements IAuth{
    
    private static final String logtag = "CookieAuth";
    
    public CookieAuth(){
        this.cookies = new CookieCollection();
    }
    
    public CookieAuth(CookieCollection coll){
        // The caller's collection is kept as it is, not copied, so the caller and this object
        // share changes.
        this.cookies = Objects.requireNonNull(coll);
    }
    
    private CookieCollection cookies;
    
    private HttpHeader createHeader(){
        return cookies.toRequestHeader();
    }
    
    @Override
    public HttpHeader getHeader(){
        // The warning is logged on every call; the header is rebuilt each time from the current
        // cookies.
        Logger.warning(logtag, "CookieAuth::getHeader called. Be careful not to overwrite existing cookies when using its result!");
        return createHeader();
    }
    
    public CookieCollection getCookies(){
        return cookies;
    }
    
}
