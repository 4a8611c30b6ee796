// Stand-in for the carrier's registration service info: operator name and registration URL come from settings pointing at this machine.
package unnamed;

public final class ChannelInfo {

    public static String getName() {
        String name = System.getProperty("channel.name");
        return name == null ? "Local" : name;
    }

    public static String getUrl() {
        String url = System.getProperty("channel.url");
        return url == null ? "http://127.0.0.1:8080/register" : url;
    }
}
