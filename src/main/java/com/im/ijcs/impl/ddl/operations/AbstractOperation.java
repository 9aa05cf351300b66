/*
 * Base of every schema change operation: it holds the schema, operation and parent ids and wraps
 * the subclass's executeImpl in timing, result recording and error handling. execute calls
 * executeImpl, stamps the elapsed time on the result when it holds exactly one change, and
 * registers the changes under the operation id in the invocation description. When haltOnError is
 * cleared, a runtime failure becomes a warning in the feedback and a log entry instead of an
 * exception. Two helpers search earlier changes for a created or updated table set or column.
 */
package com.im.ijcs.impl.ddl.operations;

import com.im.commons.db.ddl.DBColInfo;
import com.im.commons.db.ddl.tablesets.TableSetInfo;
import com.im.commons.progress.DFFeedback;
import com.im.ijcs.api.ddl.Operation;
import com.im.ijcs.api.ddl.dto.InvocationDescription;
import com.im.ijcs.api.ddl.dto.ModelChangeDescription;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.openide.util.NbBundle;

public abstract class AbstractOperation implements Operation {

  private static final Logger logger = Logger.getLogger(AbstractOperation.class.getName());
  private String schemaId;
  private String operationId;
  private String parentId;
  /**
   * True by default, so failures propagate unless a caller opts out.
   */
  private boolean haltOnError = true;

  @Override
  public String getSchemaId() {
    return schemaId;
  }

  @Override
  public void setSchemaId(String id) {
    this.schemaId = id;
  }

  @Override
  public String getOperationId() {
    return operationId;
  }

  /**
   * The id can be set only once: any call made after a non-null id is stored fails, even when it
   * passes the same value.
   */
  @Override
  public void setOperationId(String id) {
    if (this.operationId != null) {
      throw new IllegalStateException(NbBundle.getMessage(AbstractOperation.class,
          "EXC_cannotChangeID"));
    } else {
      this.operationId = id;
    }
  }

  @Override
  public String getParentId() {
    return parentId;
  }

  @Override
  public void setParentId(String id) {
    this.parentId = id;
  }

  @Override
  public String getOperationDescription() {
    return toString();
  }

  @Override
  public final void execute(InvocationDescription invDesc, DFFeedback feedback) {
    try {
      // Built only when logged: descriptions index the table set, so an eager call would fail on
      // a bad table index before executeImpl can report it.
      logger.log(Level.FINE, () -> "Executing operation: " + getOperationDescription());
      long startTime = System.currentTimeMillis();
      List<ModelChangeDescription> myChanges = executeImpl(invDesc, feedback);
      // Duration is stamped only on a single-change result; with zero or several changes, no
      // change gets the time. Example: a run from 1000 ms to 1250 ms with one change records 250.
      if (myChanges.size() == 1) {
        myChanges.get(0).setDuration(System.currentTimeMillis() - startTime);
      }
      // A null invocation description still runs the operation, but its results are not recorded
      // anywhere.
      if (invDesc != null) {
        invDesc.addOperationResults(operationId, myChanges);
      }
    } catch (RuntimeException e) {
      // Only RuntimeException is caught, so Errors and other throwables always propagate.
      if (haltOnError) {
        throw e;
      } else {
        // The same localized message goes to the user feedback as a warning and to the log at
        // INFO, each with the exception attached.
        feedback.addMessage(DFFeedback.Type.WARNING,
            NbBundle.getMessage(AbstractOperation.class, "MSG_failedToExecuteOp",
              getOperationDescription()), e);
        logger.log(
            Level.INFO,
            NbBundle.getMessage(AbstractOperation.class, "MSG_failedToExecuteOp",
              getOperationDescription()), e);
      }
    }
  }

  /**
   * real implementation hides that we can suppress errors.
   */
  protected abstract List<ModelChangeDescription> executeImpl(InvocationDescription invDesc,
      DFFeedback feedback);

  public boolean isHaltOnError() {
    return haltOnError;
  }

  public void setHaltOnError(boolean haltOnError) {
    this.haltOnError = haltOnError;
  }

  /**
   * Returns the new item of the first CREATE or UPDATE change, in list order, whose new item is a
   * TableSetInfo. DELETE changes are skipped, and null is returned when nothing matches, including
   * for an empty list.
   */
  protected TableSetInfo findTableSetInfoFromPreviousChanges(List<ModelChangeDescription> changes) {
    TableSetInfo tableSetInfo = null;
    for (ModelChangeDescription change : changes) {
      if ((ModelChangeDescription.ChangeType.CREATE == change.getChangeType()
          || ModelChangeDescription.ChangeType.UPDATE == change.getChangeType())
          && (change.getNewItem() instanceof TableSetInfo)) {
        tableSetInfo = (TableSetInfo) change.getNewItem();
        break;
      }
    }
    return tableSetInfo;
  }

  /**
   * Same search as the table set helper but for a DBColInfo; the first match wins, even if later
   * changes touch other columns.
   */
  protected DBColInfo findDBColInfoFromPreviousChanges(List<ModelChangeDescription> changes) {
    DBColInfo colInfo = null;
    for (ModelChangeDescription change : changes) {
      if ((ModelChangeDescription.ChangeType.CREATE == change.getChangeType()
          || ModelChangeDescription.ChangeType.UPDATE == change.getChangeType())
          && (change.getNewItem() instanceof DBColInfo)) {
        colInfo = (DBColInfo) change.getNewItem();
        break;
      }
    }
    return colInfo;
  }
}
