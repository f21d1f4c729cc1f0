package im.crisp.client.external.data;

import json.JsonKey;

/**
 * The Company the user is affiliated to, as set by {@code Crisp.setUserCompany}.
 */
public final class Company {

    @JsonKey("name")
    private final String name;

    public Company(String name) {
        this.name = name;
    }
}
