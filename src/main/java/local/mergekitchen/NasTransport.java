/*
 * Sends HTTPS requests to one server over one of two routes: direct over IPv6 on port 8443, or a
 * relay over IPv4 on port 443. prefer runs an attempt on the direct route first and retries it on
 * the relay after a transport failure. The direct route is then skipped for 30 seconds, tracked in
 * static volatile state that website() and status displays read. exchange builds each attempt from
 * open, which checks the route against an allow-list. It then sends an optional JSON body and
 * reads a size-capped reply. Any 4xx reply is raised as Rejected and is never retried on the
 * relay.
 */
package local.mergekitchen;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Collections;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

final class NasTransport {
    static final String HOST = "dl.mergekitchen.example";
    static final String DIRECT_BASE = "https://" + HOST + ":8443/meiweihehe/";
    static final String RELAY_BASE = "https://" + HOST + "/meiweihehe/";
    /**
     * Set by prefer after each successful attempt; website() reads it to pick the matching base
     * URL.
     */
    static volatile boolean lastDirect;
    /**
     * Deadline on the System.nanoTime scale; until it passes, prefer goes straight to the relay.
     */
    static volatile long retryDirectAt;
    /**
     * channel holds a status label for the route last used, and directFailure holds the exception
     * class and message of the last direct failure.
     */
    static volatile String channel = "尚未连接（IPv6 优先）", directFailure = "";

    /**
     * Receives true for the direct route and false for the relay.
     */
    interface Attempt<T> { T run(boolean direct) throws IOException; }
    /**
     * Marks a 4xx reply so that prefer rethrows it instead of repeating the request on the relay.
     */
    static final class Rejected extends IOException {
        final int code; Rejected(int c) { super("HTTP "+c); code=c; }
    }
    // Connects to a literal IP but keeps SNI and certificate checks bound to the real host name.
    static final class NamedTlsFactory extends SSLSocketFactory {
        final SSLSocketFactory delegate=(SSLSocketFactory)SSLSocketFactory.getDefault(); final String host;
        NamedTlsFactory(String host){this.host=host;}
        /**
         * The URL host is an IP literal, so the server name is set explicitly for SNI, and HTTPS
         * endpoint identification makes the handshake check the certificate against host.
         */
        Socket verify(Socket socket)throws IOException{ SSLSocket ssl=(SSLSocket)socket; SSLParameters p=ssl.getSSLParameters();
            p.setEndpointIdentificationAlgorithm("HTTPS"); p.setServerNames(Collections.singletonList(new SNIHostName(host))); ssl.setSSLParameters(p); return ssl;}
        @Override public String[] getDefaultCipherSuites(){return delegate.getDefaultCipherSuites();}
        @Override public String[] getSupportedCipherSuites(){return delegate.getSupportedCipherSuites();}
        @Override public Socket createSocket(Socket s,String unused,int p,boolean auto)throws IOException{return verify(delegate.createSocket(s,host,p,auto));}
        @Override public Socket createSocket(String unused,int p)throws IOException{return verify(delegate.createSocket(host,p));}
        @Override public Socket createSocket(String unused,int p,InetAddress local,int lp)throws IOException{return verify(delegate.createSocket(host,p,local,lp));}
        /**
         * The InetAddress overloads route through the string overloads, which ignore the given
         * name and use host.
         */
        @Override public Socket createSocket(InetAddress a,int p)throws IOException{return createSocket(a.getHostAddress(),p);}
        @Override public Socket createSocket(InetAddress a,int p,InetAddress local,int lp)throws IOException{return createSocket(a.getHostAddress(),p,local,lp);}
    }
    // Tries the direct route first; after a transport failure the relay is used for the next 30 seconds.
    static <T> T prefer(Attempt<T> op) throws IOException {
        // Example: if the direct route fails at time t, retryDirectAt becomes t+30s, calls before
        // then use only the relay, and the first call after it tries direct again.
        if(System.nanoTime()>=retryDirectAt){try{T r=op.run(true); lastDirect=true; channel="IPv6 直连 NAS"; return r;}
        catch(Rejected ex){throw ex;}
        catch(IOException ex){directFailure=ex.getClass().getSimpleName()+": "+ex.getMessage(); System.err.println("MergeKitchenRoute "+directFailure); retryDirectAt=System.nanoTime()+30_000_000_000L;}}
        // A relay failure propagates to the caller and leaves lastDirect and channel unchanged.
        T r=op.run(false); lastDirect=false; channel="阿里云备用（IPv6 暂不可达）"; return r;
    }
    static String website(){return lastDirect?DIRECT_BASE:RELAY_BASE;}
    static InetAddress resolve(boolean direct) throws UnknownHostException {
        // Takes the first IPv6 address for direct and the first IPv4 address for the relay, in
        // resolver order.
        for(InetAddress a:InetAddress.getAllByName(HOST)) if(direct?a instanceof Inet6Address:a instanceof Inet4Address) return a;
        throw new UnknownHostException(direct?"No IPv6 address":"No IPv4 address");
    }
    /**
     * Probes by reflection; when the method is missing, open falls back to connecting by host
     * name.
     */
    static boolean endpointCheckingAvailable(){try{SSLParameters.class.getMethod("setEndpointIdentificationAlgorithm",String.class);return true;}catch(Exception ignored){return false;}}
    static HttpsURLConnection open(boolean direct,String route)throws IOException{
        // Examples: "api/save?revision=12" passes, while "api/save?revision=" and
        // "downloads/a/b.apk" fail, because a slash is not in the file-name class.
        if(!route.matches("(?:health|latest\\.json|api/(?:save(?:\\?revision=[0-9]+)?|backups)|downloads/[A-Za-z0-9._-]+\\.apk)"))throw new IOException("invalid_route");
        int port=direct?8443:443; HttpsURLConnection c;
        if(endpointCheckingAvailable()){
            String ip=resolve(direct).getHostAddress();
            c=openAddress(ip,port,HOST,route);
        } else c=(HttpsURLConnection)new URL((direct?DIRECT_BASE:RELAY_BASE)+route).openConnection(Proxy.NO_PROXY);
        // The short 2.5 s connect timeout on direct lets the relay fallback start quickly;
        // downloads get a 30 s read timeout instead of 10 s.
        c.setConnectTimeout(direct?2500:8000); c.setReadTimeout(route.startsWith("downloads/")?30000:10000); c.setInstanceFollowRedirects(false); c.setUseCaches(false);
        c.setRequestProperty("User-Agent","MergeKitchen-Android-IPv6First"); c.setRequestProperty("Accept","application/json"); c.setRequestProperty("Accept-Encoding","identity"); return c;
    }
    static HttpsURLConnection openAddress(String address,int port,String host,String route)throws IOException{
        // IPv6 literals need brackets in a URL: "2001:db8::1" becomes "[2001:db8::1]".
        String literal=address.contains(":")?"["+address+"]":address;
        HttpsURLConnection c=(HttpsURLConnection)new URL("https://"+literal+":"+port+"/meiweihehe/"+route).openConnection(Proxy.NO_PROXY);
        c.setSSLSocketFactory(new NamedTlsFactory(host));
        // Accepts only when the session's peer host equals host, ignoring case, because the URL's
        // own host name is the IP literal.
        c.setHostnameVerifier((hostname,session)->host.equalsIgnoreCase(session.getPeerHost()));
        // The port is omitted only for 443, so a direct request carries
        // "dl.mergekitchen.example:8443".
        c.setRequestProperty("Host",host+(port==443?"":":"+port));
        return c;
    }
    /**
     * range holds the reply's Content-Range header, or null when there is none.
     */
    static final class Reply{final int code;final byte[] body;final String range;Reply(int c,byte[] b,String r){code=c;body=b;range=r;}}
    static Reply exchange(String method,String route,String token,byte[] body,long rev,String requestId,String range,int cap)throws IOException{
        return prefer(direct->{HttpsURLConnection c=open(direct,route);try{
            c.setRequestMethod(method); if(token!=null)c.setRequestProperty("Authorization","Bearer "+token); if(range!=null)c.setRequestProperty("Range",range);
            // A body marks a write: If-Match carries rev and X-Request-Id carries requestId.
            // Fixed-length streaming sends exactly body.length bytes.
            if(body!=null){c.setRequestProperty("Content-Type","application/json; charset=utf-8");c.setRequestProperty("If-Match",Long.toString(rev));c.setRequestProperty("X-Request-Id",requestId);c.setDoOutput(true);c.setFixedLengthStreamingMode(body.length);try(OutputStream o=c.getOutputStream()){o.write(body);}}
            // A status other than 200 or 206 that is not 4xx counts as a transport failure, so
            // prefer moves a direct attempt to the relay.
            int code=c.getResponseCode(); if(code>=400&&code<500)throw new Rejected(code); if(code!=200&&code!=206)throw new IOException("HTTP "+code);
            // The cap is checked before each write: with cap 100 and 90 bytes buffered, a read of
            // 16 bytes throws.
            try(InputStream i=c.getInputStream(); ByteArrayOutputStream b=new ByteArrayOutputStream()){byte[]s=new byte[16384];int n;while((n=i.read(s))!=-1){if(b.size()+n>cap)throw new IOException("oversize_response");b.write(s,0,n);}
                // When Content-Length is known, a shorter body throws EOFException, which also
                // triggers the relay fallback on the direct route.
                if(c.getContentLength()>=0&&b.size()!=c.getContentLength())throw new EOFException("incomplete_response");return new Reply(code,b.toByteArray(),c.getHeaderField("Content-Range"));}
        }finally{c.disconnect();}});
    }
}
