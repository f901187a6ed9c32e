/*
 * Holds the settings and live status of one PDFg service endpoint: its name, host, port, protocol,
 * engine, load weight, enabled flag and registration state. Constructors, update and the hostname,
 * port and HTTPS setters rebuild the cached URL, while weight changes reset the current weight.
 * The current weight is an AtomicInteger that callers lower by compare-and-set, and compareTo
 * sorts instances with more remaining weight first. Registration data lives in an immutable inner
 * object that is swapped as a whole through a volatile field. Equality and hashing use only the
 * name, ignoring case.
 */
package coldfusion.document.webkit;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

public final class PDFgServiceManager implements Comparable<PDFgServiceManager> {
    private String name; // by default, the name is the hostname
    private String hostname = "127.0.0.1";
    private int port;
    private int weight = PDFgServiceManagerHelper.DEFAULT_WEIGHT;

    /**
     * Set to weight by the full constructor and update, and held at 0 while the service is
     * disabled.
     */
    private AtomicInteger currentWeight = new AtomicInteger(PDFgServiceManagerHelper.DEFAULT_WEIGHT); // reduced by 1 on each decrementCurrentWeight call, reset to weight

    
    private boolean isLocal = false; // specifies whether the service is local or remote

    private boolean isHttps = false; // whether the pdfg service is https or http

    /**
     * Replaced as a whole rather than mutated, so a reader sees a token and session id from the
     * same registration.
     */
    private volatile PDFgServiceManagerState registerState;
    private volatile boolean registerInProgress = false;
    /**
     * Must be rebuilt by constructURL after any change to hostname, port or isHttps; name and
     * engine do not affect it.
     */
    private String url; // computed url string, built from protocol, hostname and port
    private boolean isEnabled = true; //specifies whether the server is enabled/disabled
   
    private String engine; // the web engine

    public PDFgServiceManager() {
        port = PDFgServiceManagerHelper.getInstance().getDefaultPort();
        name = hostname;
        constructURL();
    }
    
    public PDFgServiceManager(String name, String hostname, int port, int weight, boolean isHttps, String engine) {
        this.name = name;
        this.hostname = hostname;
        this.port = port;
        this.weight = weight;
        this.isHttps = isHttps;
        // isEnabled is still true here, so this matches what resetCurrentWeight would do.
        this.currentWeight.set(weight);
        this.engine = engine;
        constructURL();
    }

    /**
     * Clears the registration and the in-progress flag, so the service must register again after
     * an update; isLocal and isEnabled are kept.
     */
    public void update(String name, String hostname, int port, int weight, boolean isHttps, String engine) {
        this.name = name;
        this.hostname = hostname;
        this.port = port;
        this.isHttps = isHttps;
        this.weight = weight;
        // Runs after weight is assigned, so the new weight is used, or 0 if disabled.
        resetCurrentWeight();
        this.registerInProgress = false;
        this.engine = engine;
        nullifyRegisterState();
        constructURL();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
        constructURL();
    }

    public int getPort() {
        return this.port;
    }

    public void setPort(int port) {
        this.port = port;
        constructURL();
    }

    public int getWeight() {
        return this.weight;
    }
    
    public void setWeight(int weight) {
        this.weight = weight;
        resetCurrentWeight();
    }
    
    public boolean isLocal() {
        return isLocal;
    }
    
    public void setLocal(boolean isLocal) {
        this.isLocal = isLocal;
    }

    public boolean isHttps() {
        return isHttps;
    }
    
    public void setHttps(boolean isHttps) {
        this.isHttps = isHttps;
        constructURL();
    }

    public int getCurrentWeight() {
        return currentWeight.get();
    }

    /**
     * The caller passes the value it read from getCurrentWeight; with expect 3 the value becomes 2
     * only if it is still 3, otherwise false is returned and nothing changes.
     */
    public boolean decrementCurrentWeight(int expect) {
        return currentWeight.compareAndSet(expect, expect - 1);
    }

    public void resetCurrentWeight() {
        if (isEnabled) {
            currentWeight.set(weight);
        } else {
            currentWeight.set(0);
        }
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // case-insensitive to stay consistent with equals
        result = prime * result + ((name == null) ? 0 : name.toLowerCase(Locale.ROOT).hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof PDFgServiceManager)) {
            return false;
        }
        PDFgServiceManager other = (PDFgServiceManager) obj;
        // Two null names count as equal; host, port and other fields are ignored.
        if (name == null) {
            if (other.name != null) {
                return false;
            }
        } else if (!name.equalsIgnoreCase(other.name)) {
            return false;
        }
        return true;
    }

    public void setRegisterState(String authToken, String sessionId) {
        // Empty or null credentials produce an unregistered state, and the in-progress flag is
        // cleared either way.
        this.registerState = new PDFgServiceManagerState(authToken, sessionId);
        this.registerInProgress = false;
    }

    public void nullifyRegisterState() {
        this.registerState = null;
    }

    public String getSessionId() {
        if (this.registerState != null) {
            return this.registerState.getSessionId();
        }
        return null;
    }

    public String getAuthToken() {
        if (this.registerState != null) {
            return this.registerState.getAuthToken();
        }
        return null;
    }

    public boolean isRegistered() {
        if (this.registerState != null) {
            return this.registerState.isRegistered();
        }
        return false;
    }

    public boolean isRegisterInProgress() {
        return registerInProgress;
    }

    public void setRegisterInProgress(boolean registerInProgress) {
        this.registerInProgress = registerInProgress;
    }

    /**
     * Uses the same rule as resetCurrentWeight: enabling restores the full weight, disabling sets
     * the current weight to 0.
     */
    public void setEnabled(boolean isEnabled) {
        this.isEnabled = isEnabled;
        if(isEnabled) {
            this.currentWeight.set(weight);
        } else {
            this.currentWeight.set(0);
        }
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    public String getURL() {
        return url;
    }

    public String getEngine() {
        return engine;
    }

    public void setEngine(String engine) {
        this.engine = engine;
    }

    @Override
    public int compareTo(PDFgServiceManager o) {
        // Sorts in descending order of current weight: with this at 2 and o at 5 the result is 3,
        // so o sorts first. The ordering does not match equals.
        return (o.currentWeight.get() - this.currentWeight.get());
    }

    /**
     * The copy has no registration state, and its current weight is reset rather than copied.
     * Calling setEnabled after the constructor gives a disabled copy a current weight of 0.
     */
    public PDFgServiceManager createViewCopy() {
        PDFgServiceManager newInstance = null;
        newInstance = new PDFgServiceManager(this.name, 
                                             this.hostname, 
                                             this.port, 
                                             this.weight,
                                             this.isHttps,
                                             this.engine);
        newInstance.setLocal(this.isLocal);
        newInstance.setEnabled(this.isEnabled);
        return newInstance;
    }

    private void constructURL() {
        this.url = (isHttps ? "https://" : "http://") + this.hostname + ":" + this.port + "/PDFgServlet/";
    }

    private final class PDFgServiceManagerState {
        private final String authToken;
        private final String sessionId;
        private final boolean isRegistered;

        public PDFgServiceManagerState(String authToken, String sessionId) {
            // Both values must be non-empty; if either is missing, both are stored as null, so
            // getSessionId returns null even when a session id was supplied.
            if (sessionId != null && sessionId.length() > 0 && authToken != null && authToken.length() > 0) {
                this.sessionId = sessionId;
                this.authToken = authToken;
                this.isRegistered = true;
            } else {
                this.sessionId = null;
                this.authToken = null;
                this.isRegistered = false;
            }
        }

        public String getSessionId() {
            return sessionId;
        }

        public String getAuthToken() {
            return authToken;
        }

        public boolean isRegistered() {
            return isRegistered;
        }
    }
}
