/*
 * Wraps a raw error body as a one-element message list, and getMessage joins that list with ", ",
 * so a body "Bad token" comes back unchanged.
 */
package com.solreto.models;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;

public class ApiError {
    private final ArrayList<String> errors;

    public ApiError(String body) {
        this.errors = new ArrayList<>(Collections.singletonList(body));
    }

    public String getMessage() {
        String message = "Unknown error";

        if (errors != null) {
            message = TextUtils.join(", ", errors);
        }

        return message;
    }
}
