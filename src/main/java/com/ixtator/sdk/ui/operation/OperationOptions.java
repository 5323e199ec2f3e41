/*
 * Immutable settings handed to OperationView: the session whose kid selects where document
 * previews come from, whether each row gets a checkbox, and the type passed to the row popup menu.
 */
package com.ixtator.sdk.ui.operation;

import com.ixtator.sdk.auth.keysUtils.Session;

/**
 * What the operation screen needs besides the documents.
 */
public class OperationOptions {
    private final Session session;
    private final boolean multipleChoice;
    private final OperationView.OperationType operationType;

    public OperationOptions(Session session, boolean multipleChoice, OperationView.OperationType operationType) {
        this.session = session;
        this.multipleChoice = multipleChoice;
        this.operationType = operationType;
    }

    public Session getSession() {
        return session;
    }

    public boolean isMultipleChoice() {
        return multipleChoice;
    }

    public OperationView.OperationType getOperationType() {
        return operationType;
    }
}
