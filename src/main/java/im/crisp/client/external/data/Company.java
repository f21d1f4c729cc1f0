package im.crisp.client.external.data;

import com.google.gson.annotations.SerializedName;

/**
 * The Company the user is affiliated to, as set by {@code Crisp.setUserCompany}.
 */
public final class Company {

    /**
     * Written under "name"; a null name is left out of the request data.
     */
    @SerializedName("name")
    private final String name;

    public Company(String name) {
        this.name = name;
    }
}
