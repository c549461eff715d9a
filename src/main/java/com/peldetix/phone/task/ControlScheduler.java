/*
 * Schedules download TaskControllers across three static lists (running, waiting and paused)
 * through one lazily created instance. start runs a controller on App.poolExecutor when the
 * running count is below the limit taken from the "downNum" preference, and otherwise queues it as
 * waiting. Controllers report back through a ScheduleHandler attached in start; the reports move
 * them out of the running list or into the paused list, then doSchedule promotes one waiting task.
 * pause and stop only forward to the controller, and static helpers find, remove or reset
 * controllers by data-source id or all at once.
 */
package com.peldetix.phone.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 控制调度器
 */
public class ControlScheduler implements Closeable
{
    private Context context;
    // 异常状态
    public static final int ERROR = 8;
    /**
     * The status codes are distinct bits (1, 2, 4, 8, 16) that arrive as msg.what in
     * ScheduleHandler.
     */
    public static final int SUCCESS = 1;
    // 任务需要暂停
    public static final int PAUSED = 2;
    // 任务需要停止
    public static final int STOPPED = 4;
    // 任务需要删除
    public static final int DELETED = 16;
    private SharedPreferences sharedPreferences;

    /**
     * 当前任务控制器集合
     */
    private static List<TaskController> runingTasks = new ArrayList<TaskController>(5);
    /**
     * 等待任务控制器集合
     */
    private static List<TaskController> waitTasks = new ArrayList<TaskController>(10);
    /**
     * 暂停任务控制器集合
     */
    private static List<TaskController> pauseTasks = new ArrayList<TaskController>(10);

    /**
     * The parallel limit is the stored "downNum" plus one: with nothing stored it is 4 + 1 = 5,
     * and a stored 2 allows 3. It is read on every call, so a changed setting applies at the next
     * start or schedule.
     */
    private int getRunnintTaskNumSetting() {
        return sharedPreferences.getInt("downNum", 4) + 1;
    }

    /**
     * 当前任务控制器单例模式
     */
    private static ControlScheduler instance;

    private static int defaultMaxRuningSize = 5;

    /**
     * The unlocked null check is repeated under the class lock in syncInit, so only one instance
     * is created, and it keeps the Context of the first caller.
     */
    public static ControlScheduler getInstance(Context context) {
        if (instance == null) {
            syncInit(context);
        }
        return instance;
    }

    private synchronized static void syncInit(Context context) {
        if (instance == null) {
            instance = new ControlScheduler(context);
        }
    }

    /**
     * 构造函数
     */
    private ControlScheduler(Context context) {
        this.context = context;
        sharedPreferences = context.getSharedPreferences("userApp", Context.MODE_PRIVATE);
    }

    /**
     * 返回可并行执行任务数
     * 
     * @return
     */
    public int getMaxRuningSize() {
        return getRunnintTaskNumSetting();
    }

    /**
     * 执行调度
     */
    private void doSchedule() {
        /* 如果当前任务数小于最大任务数，且等待任务下载队列中有需要执行的任务，则从集合中取出并启动 */
        if (runingTasks.size() < getMaxRuningSize() && waitTasks.size() > 0) {
            // 从等待集合取出下载任务开始下载
            TaskController controller = waitTasks.remove(0);
            // Starts at most one waiting task per call, taking the head of the list first, so
            // tasks start in queue order. Having just left the waiting list, the task is not found
            // by find in start and joins the running list.
            start(controller);
        }
    }

    /**
     * 启动
     * 
     * @param controller
     */
    public void start(TaskController controller) {
        if (controller != null) {
            // 暂停的任务重新开始：移出暂停集合，按运行或等待重新排队
            pauseTasks.remove(controller);
            // A handler is attached only once, and a no-argument Handler binds to the calling
            // thread's Looper, so the first start of a controller must run on a thread that has
            // one.
            if (controller.getScheduleHandler() == null) {
                controller.setScheduleHandler(new ScheduleHandler());
            }
            /* 如果当前任务数小于最大任务数，则启动任务 */
            if (runingTasks.size() < getMaxRuningSize()) {
                /* 如果任务不在任何集合中 */
                if (!find(controller)) {
                    // 移动到正在执行集合
                    runingTasks.add(controller);
                }
                // 状态为2或32时重新初始化
                if (controller.getCurrentStatus() == TaskController.INITIALIZED
                        || controller.getCurrentStatus() == TaskController.PAUSED) {
                    // Only new or paused tasks are prepared again; a controller in any other state
                    // is handed to the pool as it is.
                    controller.prepare();
                }
                App.poolExecutor.execute(controller);
            } else {
                // With all slots taken the controller waits, unless it is already in a list, so a
                // controller still listed as running is neither run again nor queued twice.
                if (!find(controller)) {
                    // 加入到等待集合
                    waitTasks.add(controller);
                }
            }

        }
    }

    /**
     * 暂停
     * 
     * @param controller
     */
    public void pause(TaskController controller) {
        if (controller != null) {
            // The lists are not changed here; the paused list gains the controller only when it
            // reports PAUSED to ScheduleHandler.
            controller.pause();
        }
    }

    /**
     * 停止
     * 
     * @param controller
     */
    public void stop(TaskController controller) {
        if (controller != null) {
            controller.stop();
        }
    }

    /**
     * 删除
     * 
     * @param controller
     */
    public void delete(TaskController controller) {
        if (controller != null) {
            // The controller leaves the lists before delete is forwarded, so a later DELETED
            // report finds nothing to remove and only triggers doSchedule.
            remove(controller);
            controller.delete();
        }
    }

    /**
     * 所有集合均为空时返回true
     * 
     * @return
     */
    public boolean isHasTaskRunning() {
        return pauseTasks.size() == 0 && waitTasks.size() == 0 && runingTasks.size() == 0;
    }

    /**
     * 查找任务
     * 
     * @param controller
     * @return
     */
    public boolean find(TaskController controller) {
        return runingTasks.contains(controller) || waitTasks.contains(controller)
                || pauseTasks.contains(controller);
    }

    /**
     * 删除任务
     * 
     * @param controller
     */
    public void remove(TaskController controller) {
        // The paused list is tried only when the running list did not hold the controller, and the
        // waiting list only when neither did, so one call removes it from at most one list.
        if (!runingTasks.remove(controller) && !pauseTasks.remove(controller)) {
            waitTasks.remove(controller);
        }
    }

    /**
     * 删除所有任务
     */
    public static void removeAll() {
        // Each list is emptied from its head, with every controller reset before removal; the
        // running, waiting and paused lists are cleared in that order.
        if (runingTasks.size() > 0) {
            do {
                // 底层删除
                runingTasks.get(0).reset();
                // 移除集合中任务
                runingTasks.remove(runingTasks.get(0));
            } while (runingTasks.size() > 0);
        }
        if (waitTasks.size() > 0) {
            do {
                // 底层删除
                waitTasks.get(0).reset();
                // 移除集合中任务
                waitTasks.remove(waitTasks.get(0));
            } while (waitTasks.size() > 0);
        }
        if (pauseTasks.size() > 0) {
            do {
                // 底层删除
                pauseTasks.get(0).reset();
                // 移除集合中任务
                pauseTasks.remove(pauseTasks.get(0));
            } while (pauseTasks.size() > 0);
        }

    }

    /**
     * 根据ID判断是否正在下载
     * 
     * @param id
     * @return
     */
    public static boolean isDownloadingByID(String id) {
        // A null or empty id never matches; otherwise the running, waiting and paused lists are
        // searched in turn by getDataSource().getId().
        if (id == null || "".equals(id)) {
            return false;
        } else {
            // 当前执行集合查找
            for (TaskController runingController : runingTasks) {
                if (runingController.getDataSource().getId().equals(id)) {
                    return true;
                }
            }
            // 等待集合查找
            for (TaskController runingController : waitTasks) {
                if (runingController.getDataSource().getId().equals(id)) {
                    return true;
                }
            }
            // 暂停集合查找
            for (TaskController runingController : pauseTasks) {
                if (runingController.getDataSource().getId().equals(id)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 根据ID删除控制器
     * 
     * @param id
     */
    public static void removeControllerById(String id) {
        // Removes at most the first match from each list; break leaves only the current list,
        // while a match in the paused list ends the method.
        if (runingTasks.size() > 0) {
            for (int i = 0; i < runingTasks.size(); i++) {
                if (runingTasks.get(i).getDataSource().getId().equals(id)) {
                    runingTasks.remove(runingTasks.get(i));
                    break;
                }
            }
        }
        if (waitTasks.size() > 0) {
            for (int i = 0; i < waitTasks.size(); i++) {
                if (waitTasks.get(i).getDataSource().getId().equals(id)) {
                    waitTasks.remove(waitTasks.get(i));
                    break;
                }
            }
        }
        if (pauseTasks.size() > 0) {
            for (int i = 0; i < pauseTasks.size(); i++) {
                if (pauseTasks.get(i).getDataSource().getId().equals(id)) {
                    pauseTasks.remove(pauseTasks.get(i));
                    return;
                }
            }
        }
    }

    /**
     * 根据ID查找控制器
     * 
     * @param id
     * @return
     */
    public static TaskController getControllerById(String id) {
        // 当前执行集合查找
        for (TaskController runingController : runingTasks) {
            // The search order is running, waiting, paused, so the running entry wins if an id
            // appears in more than one list; null comes back when nothing matches.
            if (runingController.getDataSource().getId().equals(id)) {
                return runingController;
            }
        }
        // 等待集合查找
        for (TaskController runingController : waitTasks) {
            if (runingController.getDataSource().getId().equals(id)) {
                return runingController;
            }
        }
        // 暂停集合查找
        for (TaskController runingController : pauseTasks) {
            if (runingController.getDataSource().getId().equals(id)) {
                return runingController;
            }
        }
        return null;
    }

    /**
     * 结束前关闭任务
     */
    @Override
    public void close() throws IOException {
        // Each list is locked on its own monitor while stop is sent to every controller in it.
        synchronized (runingTasks) {
            for (int i = 0; i < runingTasks.size(); i++) {
                // 停止任务
                stop(runingTasks.get(i));
            }
        }
        synchronized (pauseTasks) {
            for (int i = 0; i < pauseTasks.size(); i++) {
                // 停止任务
                stop(pauseTasks.get(i));
            }
        }
        synchronized (waitTasks) {
            for (int i = 0; i < waitTasks.size(); i++) {
                // 停止任务
                stop(waitTasks.get(i));
            }
        }
    }

    /**
     * 处理调度器与任务控制器的交互
     */
    private final class ScheduleHandler extends Handler {
        /**
         * Runs on the Looper of the thread that attached it in start, so list changes made from
         * controller reports happen one at a time on that thread.
         */
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // 类型转换
            TaskController controller = (TaskController) msg.obj;
            // SUCCESS, ERROR and STOPPED free a running slot, PAUSED moves the task to the paused
            // list, and DELETED removes it from any list. Each then calls doSchedule to fill the
            // slot. Other codes leave the lists unchanged.
            switch (msg.what) {
                // 正常结束
                case SUCCESS:
                    // 执行任务集合移除
                    runingTasks.remove(controller);
                    // 执行调度
                    doSchedule();
                    break;
                // A failed task is handled like a finished one and is not queued again, so a retry
                // needs a new start call.
                case ERROR:
                    // 出错结束：执行任务集合移除
                    runingTasks.remove(controller);
                    // 执行调度
                    doSchedule();
                    break;
                case PAUSED:
                    // 执行任务集合移除任务
                    runingTasks.remove(controller);
                    // 加入暂停集合
                    pauseTasks.add(controller);
                    // 执行调度
                    doSchedule();
                    break;
                case STOPPED:
                    // 执行任务集合移除任务
                    runingTasks.remove(controller);
                    // 执行调度
                    doSchedule();
                    break;
                // remove is used because a deleted task may sit in the waiting or paused list
                // rather than the running one.
                case DELETED:
                    // 另外一端删除后操作
                    remove(controller);
                    // 执行调度
                    doSchedule();
                    break;
            }
        }
    }
}
