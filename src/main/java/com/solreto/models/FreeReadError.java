package com.solreto.models;

/**
 * Error body of a refused free read; missing_user_data asks for the extra fields.
 */
public class FreeReadError extends ApiError {
    private boolean missingUserData;

    public FreeReadError(String body) {
        super(body);
    }

    public boolean isMissingUserData() {
        return missingUserData;
    }
}
