package com.pritatix.balloonburst

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import java.io.OutputStream
import java.io.PrintStream
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPausedAsyncTask

/**
 * Starts the levels from their launcher entries and plays them. The levels' spawn tasks run on
 * threads that the test lets go one balloon at a time: a task starts at once, as on a device, and
 * the level goes on once the task sleeps or ends; the test interrupts the sleep for each next
 * balloon.
 */
@RunWith(RobolectricTestRunner::class)
abstract class LevelTest {

    private val threads = mutableListOf<Thread>()
    private val handedOut = mutableSetOf<Balloon>()
    private val levels = mutableListOf<ActivityController<*>>()

    @Before
    fun startSpawnTasksAtOnce() {
        // Animations advance only with idle(millis), one frame each 15 ms.
        ShadowChoreographer.setPaused(true)
        ShadowPausedAsyncTask.overrideExecutor { task ->
            val thread = Thread(task).apply { start() }.also { threads += it }
            while (thread.state != Thread.State.TIMED_WAITING && thread.state != Thread.State.TERMINATED) {
                Thread.sleep(1)
            }
        }
    }

    @After
    fun leaveLevels() {
        levels.forEach { it.pause().stop().destroy() }
        quietly { threads.forEach { it.interrupt(); it.join(2000) } }
        ShadowPausedAsyncTask.reset()
    }

    fun launcherEntries() = RuntimeEnvironment.getApplication().packageManager.queryIntentActivities(
        Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.pritatix.balloonburst"), 0
    )

    fun <T : Activity> launch(level: Class<T>): T {
        val entry = launcherEntries().single { it.activityInfo.name == level.name }.activityInfo
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName(entry.packageName, entry.name)
        val controller = Robolectric.buildActivity(level, intent).setup().also { levels += it }
        // The first frames lay the level out.
        idle(100)
        return controller.get()
    }

    /** Lets the spawn task put up one more balloon, and returns it once it shows. */
    fun nextBalloon(level: Activity): Balloon {
        var rose: Balloon? = null
        quietly {
            idle(1)
            if (balloons(level).all { it in handedOut }) threads.forEach(Thread::interrupt)
            val deadline = System.currentTimeMillis() + 5000
            while (rose == null) {
                check(System.currentTimeMillis() < deadline) { "no balloon rose" }
                Thread.sleep(2)
                // A frame lets the main looper past the barrier of a pending layout.
                idle(1)
                rose = balloons(level).firstOrNull { it !in handedOut }
            }
        }
        return rose!!.also { handedOut += it }
    }

    fun leaveAndReturn(level: Activity) {
        levels.single { it.get() === level }.pause().stop().restart().resume()
        idle()
    }

    /** The spawn tasks print the stack of each interrupted sleep. */
    private inline fun quietly(block: () -> Unit) {
        val stderr = System.err
        System.setErr(PrintStream(OutputStream.nullOutputStream()))
        try {
            block()
        } finally {
            System.setErr(stderr)
        }
    }

    fun balloons(level: Activity): List<Balloon> {
        val root = level.findViewById<ViewGroup>(R.id.activity_main)
        return (0 until root.childCount).map(root::getChildAt).filterIsInstance<Balloon>()
    }

    fun red(level: Activity) = level.resources.getIntArray(R.array.balloon_colors)[3]

    fun tap(view: View) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        idle()
    }

    /** Runs what is due, then lets millis pass, a frame at a time. */
    fun idle(millis: Long = 0) {
        val frame = ShadowChoreographer.getFrameDelay()
        shadowOf(Looper.getMainLooper()).idle()
        repeat(((millis + frame.toMillis() - 1) / frame.toMillis()).toInt()) {
            shadowOf(Looper.getMainLooper()).idleFor(frame)
        }
    }

    fun text(level: Activity, id: Int) = level.findViewById<TextView>(id).text.toString()

    fun pinOff(level: Activity, id: Int) =
        shadowOf(level.findViewById<ImageView>(id).drawable).createdFromResId == R.drawable.pin_off

    /** The message of the dialog on screen, or null when none shows. */
    fun dialogMessage(): String? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
        ?.let { (it.findViewById<TextView>(R.id.text) ?: it.findViewById(R.id.pop_msg)).text.toString() }

    fun clickDialogButton() {
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn).performClick()
        idle()
    }
}
