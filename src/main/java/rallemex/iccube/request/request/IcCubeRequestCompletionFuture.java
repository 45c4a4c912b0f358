/*
 * Tracks completion of the tasks generated for one request and lets a thread block until every one
 * is done. onRequestTasksGenerated must run exactly once before onRequestTaskDone or
 * waitForAllTasksCompletion, which throw otherwise. Task uids are held in an array parallel to a
 * completion-flag array, and each task may be marked done once. When the last flag is set, every
 * waiting thread is woken. All fields are read and written only while holding syncLOCK.
 */
package rallemex.iccube.request.request;

import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.iccube.request.task.IcCubeTask;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class IcCubeRequestCompletionFuture {
  // final
  private final Object syncLOCK = new Object();

  // runtime
  @Nullable
  private String[] allTasks;
  /**
   * Same length and index order as allTasks; entry i is true once the task with uid allTasks[i]
   * reports done.
   */
  private boolean[] completedTasks;
  private boolean busy;

  public boolean isBusy() {
    synchronized (syncLOCK) {
      return busy;
    }
  }

  public void onRequestTasksGenerated(List<? extends IcCubeTask> tasks) {
    synchronized (syncLOCK) {
      // A second call throws, so the task list for a request is fixed once generated.
      if (allTasks != null) {
        //  unuseable
        throw new CdProgrammingException("internal error: request completion inconsistency (1)");
      }
      allTasks = new String[tasks.size()];
      completedTasks = new boolean[tasks.size()];
      // The busy flag starts false for each task list and is only ever set back to true by
      // onRequestTaskBusy.
      busy = false;
      for (int ii = 0; ii < tasks.size(); ii++) {
        // Uids should be unique in the list: the lookup in onRequestTaskDone stops at the first
        // match, so a second report for a repeated uid hits the multiple-completion check.
        allTasks[ii] = tasks.get(ii).getTaskUid();
      }
    }
  }

  public void onRequestTaskBusy(IcCubeTask task) {
    synchronized (syncLOCK) {
      busy = true;
    }
  }

  public void onRequestTaskDone(IcCubeTask task) {
    synchronized (syncLOCK) {
      if (allTasks == null) {
        //  unuseable
        throw new CdProgrammingException("internal error: request completion inconsistency (2)");
      }
      int taskIndex = -1;
      // Linear scan over the uids, so each done report costs time proportional to the number of
      // tasks.
      for (int ii = 0; ii < allTasks.length; ii++) {
        if (task.getTaskUid().equals(allTasks[ii])) {
          taskIndex = ii;
          break;
        }
      }
      if (taskIndex == -1) {
        //  unuseable
        throw new CdProgrammingException(
              "internal error: request completion inconsistency : missing task [" + task.getTaskUid() + "] [" + completedTasks.length + "]");
      }
      if (completedTasks[taskIndex]) {
        //  unuseable
        throw new CdProgrammingException(
              "internal error: request completion inconsistency : task multiple completion [" + task.getTaskUid() + "] [" + completedTasks.length
                    + "]");
      }
      completedTasks[taskIndex] = true;
      // Only the report that completes the set wakes the waiters; earlier reports leave them
      // blocked.
      if (isCompleted()) {
        syncLOCK.notifyAll();
      }
    }
  }

  public void waitForAllTasksCompletion() {
    synchronized (syncLOCK) {
      // With an empty task list both arrays have length 0, isCompleted gives 0 == 0 and the wait
      // returns at once.
      if (allTasks == null) {
        //  unuseable
        throw new CdProgrammingException("internal error: request completion inconsistency (3)");
      }
      // Loops because wait can wake spuriously; an interrupt ends the wait and the interrupt flag
      // is restored.
      while (!isCompleted()) {
        try {
          syncLOCK.wait();
        }
        catch (InterruptedException ex) {
          Thread.currentThread().interrupt();
          // Returning here does not mean the tasks are done, so a caller cannot assume completion
          // after this method returns.
          return;
        }
      }
    }
  }

  // -------------------------------------------------------------------------------------------------------------------------
  private boolean isCompleted() {
    // Java monitors are reentrant, so callers that already hold syncLOCK can call this without
    // deadlock.
    synchronized (syncLOCK) {
      if (completedTasks == null) {
        return(false);
      }
      else {
        int completedCount = 0;
        for (boolean completedTask : completedTasks) {
          if (completedTask) {
            completedCount++;
          }
        }
        return(completedCount == completedTasks.length);
      }
    }
  }
}
