package im.crisp.client.external.data.message.content;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public final class AudioContent extends Content {

    @SerializedName("type")
    private final String type;

    @SerializedName("url")
    private final String url;

    @SerializedName("duration")
    private final int duration;


    /**
     * Initialize {@link AudioContent} with a given type and a given URL.
     *
     * @param type     The type of the sent audio.
     * @param url      The URL of the audio's file.
     * @param duration The duration of the audio's file.
     */
    public AudioContent(String url, String type, int duration) {
        this.type = type;
        this.url = url;
        this.duration = duration;
    }


    public int getDuration() {
        return duration;
    }

    public String getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }
}
