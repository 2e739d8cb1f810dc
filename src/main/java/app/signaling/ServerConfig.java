/*
 * An eagerly built singleton with a public, writable base URL. Each getter concatenates when it is
 * called, so a change to baseApiUrl reaches every later call. The callers append the id value.
 */
package app.signaling;

/**
 * The REST side of the server, shared by every client in the process. Each URL ends in a query
 * parameter waiting for the chat profile id.
 */
public class ServerConfig {
    private static final ServerConfig instance = new ServerConfig();

    /**
     * Must end in a slash, because the getters append paths without one.
     */
    public String baseApiUrl = "https://api.vendor.example/v1/";

    public static ServerConfig getInstance() {
        return instance;
    }

    public String getChatProfileUrl() {
        return baseApiUrl + "chatprofile?id=";
    }

    public String getLiveChatTokenUrl() {
        return baseApiUrl + "livechat/token?profileId=";
    }

    public String getLiveChatTicketUrl() {
        return baseApiUrl + "livechat/ticket?profileId=";
    }

    public String getCallTraceLogUrl() {
        return baseApiUrl + "calltracelog";
    }

    public String getUploadUrl() {
        return baseApiUrl + "upload";
    }
}
