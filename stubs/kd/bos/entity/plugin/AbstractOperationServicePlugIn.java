package kd.bos.entity.plugin;

import java.util.Map;

import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

/**
 * Stand-in for the host platform: the base of an operation plug-in, called by the host.
 */
public abstract class AbstractOperationServicePlugIn {
    /**
     * The operation's metadata ("type" is save, submit, ...), set by the host before it calls the plug-in.
     */
    protected Map<String, Object> operateMeta;

    public void setOperateMeta(Map<String, Object> operateMeta) {
        this.operateMeta = operateMeta;
    }

    public void onPreparePropertys(PreparePropertysEventArgs e) {
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }
}
