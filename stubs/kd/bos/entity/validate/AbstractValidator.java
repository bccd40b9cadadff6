package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the host platform: the base of a validator, which keeps each message with its row.
 */
public abstract class AbstractValidator {
    protected ExtendedDataEntity[] dataEntities;
    private final Map<ExtendedDataEntity, List<String>> errorMessages = new LinkedHashMap<>();

    public void setDataEntities(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public Map<ExtendedDataEntity, List<String>> getErrorMessages() {
        return errorMessages;
    }

    public abstract void validate();

    protected void addErrorMessage(ExtendedDataEntity row, String message) {
        errorMessages.computeIfAbsent(row, key -> new ArrayList<>()).add(message);
    }
}
