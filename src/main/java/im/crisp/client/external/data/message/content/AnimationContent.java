package im.crisp.client.external.data.message.content;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public final class AnimationContent extends Content {

    @SerializedName("type")
    private final String type;

    @SerializedName("url")
    private final String url;


    /**
     * Initialize {@link AnimationContent} with a given URL and a given type.
     *
     * @param url  The URL of the animation file.
     * @param type The type of the animation.
     */
    public AnimationContent(String url, String type) {
        // Parameters arrive as (url, type), the reverse of the field order. Positional callers
        // must follow the constructor, not the field layout.
        this.type = type;
        this.url = url;
    }


    /**
     * Helper method for initializing {@link AnimationContent} with a type=GIF.
     *
     * @param url The URL of the gif file.
     */
    public static AnimationContent gif(String url) {
        // Stores the MIME string "image/gif" as the type. The plain constructor accepts any type
        // string without checking it.
        return new AnimationContent(url, "image/gif");
    }

    public String getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }
}
