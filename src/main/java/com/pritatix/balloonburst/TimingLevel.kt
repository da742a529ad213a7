/*
 * Runs a timed balloon-popping game screen. A background SpawnTask loops while `spawning` is true,
 * sleeps a random delay and publishes an x position, which the UI thread turns into a rising
 * Balloon. Pops come back through onBalloonPopped: a touched balloon of color index 3 scores, and
 * any other touched color ends the game. WINNING_COUNT good pops open the next-level dialog, and
 * each level shortens the countdown by LEVEL_TIME_STEP seconds and speeds up spawning and rising.
 * `idle` marks that no game is running, `spawning` keeps the loop alive, and endGame or resetGame
 * clear both along with the balloon list.
 */
package com.pritatix.balloonburst

import android.content.Context
import android.graphics.Color
import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.bumptech.glide.Glide
import com.github.anastr.flattimelib.CountDownTimerView

import effects.ExplodeEffect

import java.util.ArrayList
import java.util.Random

import nl.dionsegijn.konfetti.KonfettiView
import nl.dionsegijn.konfetti.models.Shape
import nl.dionsegijn.konfetti.models.Size

import ru.github.igla.ferriswheel.FerrisWheelView

import helpers.ColorHelper
import helpers.BounceAnimInterpolator
import helpers.SoundHelper

/**
 * Receives pop callbacks from every Balloon it creates, because each Balloon is built with this
 * activity as its context.
 */
class TimingLevel : AppCompatActivity(), Balloon.BalloonListener {
    private var context: Context? = null
    /**
     * Index into ColorHelper's color list for the next balloon; spawnBalloon wraps it back to 0
     * after the last color.
     */
    private var colorIndex: Int = 0
    /**
     * Width and height are filled by the one-shot layout listener in setupLayout and stay 0 until
     * then. Spawning needs a width above 200, since the bound passed to Random.nextInt must be
     * positive.
     */
    private var containerWidth: Int = 0
    private var containerHeight: Int = 0
    private var scoreView: TextView? = null
    private var levelView: TextView? = null
    private val imageViews: MutableList<ImageView> = ArrayList<ImageView>()
    private val balloons: MutableList<Balloon> =ArrayList<Balloon>()
    private var goButtonText: TextView? = null
    private var bounceAnimation: Animation? = null
    private var explodeEffect: ExplodeEffect? = null
    private var backButton: ImageView? = null
    private var timer: CountDownTimerView? = null
    /**
     * Volatile because SpawnTask reads this flag on its worker thread while the UI thread clears
     * it.
     */
    @Volatile private var spawning: Boolean = false
    /**
     * True between games; toggleGame and onDialogButtonClick use it to pick startGame (level
     * resets to 0) over startRound (level advances).
     */
    private var idle: Boolean = true
    private var currentLevel: Int = 0
    private var score: Int = 0
    private var popCount: Int = 0
    /**
     * Round length in seconds; startCountdown converts it to milliseconds.
     */
    private var timeLimit: Int = 60
    private var balloonDrawable: Int = 0
    private var balloonSize: Int = 0
    private var levelCompleted: Boolean = false
    private var ferrisWheel: FerrisWheelView? = null
    private var rootView: ViewGroup? = null
    private var soundHelper: SoundHelper? = null
    private var screenHeight: Int = 0
    private var screenWidth: Int = 0
    private var goButton: LinearLayout? = null
    private var dialog: AlertDialog? = null
    private var pushpinLayout: LinearLayout? = null
    private var confettiView: KonfettiView? = null




    private fun spawnKonfetti(particlesPerSecond : Int){

        // Particles are emitted from just above the top edge, across the full width plus 50 px on
        // each side. particlesPerSecond are streamed for 3 seconds.
        confettiView!!.build()
            .addColors(Color.YELLOW, Color.GREEN, Color.MAGENTA)
            .setDirection(0.0, 359.0)
            .setSpeed(2f, 5f)
            .setFadeOutEnabled(true)
            .setTimeToLive(1000)
            .addShapes(Shape.RECT, Shape.CIRCLE)
            .addSizes(Size(12, 5f))
            .setPosition(-50f, confettiView!!.width + 50f, -50f, -50f)
            .streamFor(particlesPerSecond, 3000L)

    }

    /**
     * Each round starts a new task with execute(level). Only doInBackground runs off the UI
     * thread; onProgressUpdate runs on it, where views can be added.
     */
    inner class SpawnTask : AsyncTask<Int?, Int?, Void?>() {
        override fun doInBackground(vararg params: Int?): Void? {
            // get the params, which is just our level number
            if (params.size != 1) {
                throw AssertionError("Expected 1 param for current level")
            }
            val level: Int = params[0] ?: 0

            // figure out the delay, which gets faster and faster at higher levels
            var maxDelay: Int = Math.max(MIN_SPAWN_DELAY, MAX_SPAWN_DELAY - (level - 1) * 80)
            // Delay is drawn from [minDelay, 2*minDelay). At level 1, maxDelay = max(500, 1000) =
            // 1000 and minDelay = 250, giving 250–499 ms. From level 8 on, 1000 - 560 = 440 is
            // clamped to 500, so minDelay = 125 and the delay is 125–249 ms.
            var minDelay: Int = maxDelay / 4
            // The flag is rechecked after each sleep, so the loop ends within one delay after
            // spawning is cleared.
            while (this@TimingLevel.spawning) {
                val random = Random()
                // pick a random x position to use for the next balloon
                val x: Int = random.nextInt(containerWidth - 200)

                // randomize the delay time before spawning the balloon
                var delay: Int = random.nextInt(minDelay) + minDelay

                // Hands x to onProgressUpdate on the UI thread.
                publishProgress(x)

                try {
                    Thread.sleep(delay.toLong())
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }
            }

            return null
        }

        override fun onProgressUpdate(vararg values: Int?) {
            super.onProgressUpdate(*values)
            // just pass the x position off so we can spawn a new balloon
            values[0]?.let { this@TimingLevel.spawnBalloon(it) }
        }
    }

    /**
     * Spawning stops here. The dialog's "Next" button passes isStart = false while idle is still
     * false, so onDialogButtonClick calls startRound and advances the level.
     */
    private fun showNextLevelDialog() {
        Log.e("TimingLevel", "next level after level $currentLevel")
        spawnKonfetti(200)
        spawning = false
        goButtonText!!.text = String.format("Start %d", currentLevel + 1)
        // timeLimit - LEVEL_TIME_STEP matches the limit startRound will compute for the next level.
        val message: String = String.format("NEXT LEVEL " + (currentLevel + 1) + ". \n " + (timeLimit - LEVEL_TIME_STEP) + " Sec - 15 balloons")

        showDialog(message, "Next", R.drawable.next_level_final, false)
    }

    /**
     * Removes every live balloon, marks it popped and empties the list. It then shows a dialog
     * whose button restarts from level 1, because idle is now true.
     */
    private fun endGame(success: Boolean) {
        soundHelper!!.pauseMusic()
        timer!!.failure()
        Toast.makeText(this, getString(R.string.game_over), Toast.LENGTH_SHORT)
            .show()

        for (balloon in balloons) {
            rootView!!.removeView(balloon)
            balloon.setPopped(true)
        }

        balloons.clear()
        spawning = false
        idle = true
        goButtonText!!.text = getString(R.string.start)

        showDialog(getString(R.string.do_want_play_again), getString(R.string.yes), R.drawable.gif1, false)
    }

    private fun startCountdown() {
        Log.e("TimingLevel", "countdown of ${timeLimit * 1000} ms")
        // The timer takes milliseconds: a 60 s limit becomes 60000.
        timer!!.start(timeLimit * 1000)

    }

    /**
     * Reapplied from onResume, startGame and root taps, so the bars are hidden again each time.
     */
    private fun hideSystemUi() {
        // create an activity wide ui configuration to hide the nav bar and status bar
        val flags =
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LOW_PROFILE or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        val decorView: View = findViewById(R.id.activity_main)
        decorView.systemUiVisibility = flags
        }

    /**
     * Spawn delays and rise durations are in milliseconds; LEVEL_TIME_STEP is in seconds.
     */
    companion object {
        private val MIN_SPAWN_DELAY: Int = 500
        private val MAX_SPAWN_DELAY: Int = 1000
        private val MIN_RISE_DURATION: Int = 1000
        private val MAX_RISE_DURATION: Int = 8000
        private val LEVEL_TIME_STEP: Int = 5
        private val WINNING_COUNT: Int = 15
    }

    /**
     * Must run after initViews, because every view field is dereferenced with !!. Ends by showing
     * the start dialog with isStart = true.
     */
    private fun setupLayout() {
        pushpinLayout!!.visibility = LinearLayout.GONE
        ferrisWheel!!.visibility = View.GONE
        timer!!.visibility = View.VISIBLE
        goButton!!.layoutParams.height = getResources().getDimension(R.dimen._80sdp).toInt()
        goButton!!.layoutParams.width = getResources().getDimension(R.dimen._80sdp).toInt()
        ferrisWheel!!.layoutParams.height = (screenHeight*0.8).toInt()
        ferrisWheel!!.layoutParams.width = (screenHeight*0.8).toInt()
        // The Go button is sized, then hidden, so rounds normally start from the dialogs.
        goButton!!.visibility = LinearLayout.GONE
        ferrisWheel!!.buildAndStart()
        Glide.with(this)
            .load(R.drawable.level_two_bg)
            .centerCrop()
            .into(findViewById<ImageView>(R.id.img_bg))
        goButton!!.setOnClickListener{this.onGoClick(it)}
        hideSystemUi()
        val observer: ViewTreeObserver = rootView!!.viewTreeObserver
        if (observer.isAlive) {
            observer.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // Removing the listener first keeps the container size from being captured
                    // more than once.
                    rootView!!.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    containerHeight = rootView!!.height
                    containerWidth = rootView!!.width
                }
            })
        }
        backButton!!.setOnClickListener { view -> this@TimingLevel.onBackClick(view) }
        rootView!!.setOnClickListener { v: View? ->
            hideSystemUi()
        }

        scoreView = findViewById(R.id.score_display)

        levelView = findViewById(R.id.level_display)
        goButtonText = findViewById(R.id.go_button)

        updateLabels()
        // When the countdown runs out, the game ends the same way as a wrong pop.
        timer!!.setOnTimeFinish {
            onTimeUp()
        }
        timer!!.setOnEndAnimationFinish { onTimerAnimationEnd() }

        soundHelper = SoundHelper(this)
        soundHelper!!.prepareMusicPlayer(this)

        showDialog("Burst only Red Balloon! \n 60 Sec - 15 balloons","Start",R.drawable.red_balloon,true)
    }

    private fun onTimeUp() {
        endGame(false)
    }

    private fun onTimerAnimationEnd() {
        timer!!.stop()
    }

    private fun initViews() {
        context = this
        ferrisWheel = findViewById(R.id.ferrisWheelView)
        timer = findViewById(R.id.mCountDownTimer)
        goButton = findViewById(R.id.linearGoButton)
        backButton = findViewById(R.id.ic_back)
        screenHeight= windowManager.defaultDisplay.height
        screenWidth = windowManager.defaultDisplay.width
        explodeEffect = ExplodeEffect.attach(this)
        confettiView = findViewById(R.id.celebratinEffect)

        bounceAnimation = AnimationUtils.loadAnimation(applicationContext, R.anim.bounce)
        val interpolator: BounceAnimInterpolator = BounceAnimInterpolator(0.2, 20.0)
        bounceAnimation?.setInterpolator(interpolator)
        rootView = findViewById(R.id.activity_main)
        pushpinLayout = findViewById(R.id.pushpins)
        balloonSize = 100
        balloonDrawable = R.drawable.balloon

    }

    /**
     * Colors are taken in turn from ColorHelper. Only some of the balloons carry the scoring
     * color, at index 3.
     */
    private fun spawnBalloon(x: Int) {
        val balloon: Balloon = Balloon(
            this,
            ColorHelper.getColors(context).get(this.colorIndex),
            balloonSize,
            balloonDrawable
        )

        balloons.add(balloon)

        // preemptively increment the colorIndex so it's ready for next time
        colorIndex = if ((colorIndex + 1) == ColorHelper.getColors(context).size) 0 else colorIndex + 1

        balloon.x = x.toFloat()
        // Placed one balloon height below the bottom edge, so it rises in from off-screen.
        balloon.y = containerHeight + balloon.getHeight().toFloat()

        rootView!!.addView(balloon)

        // the balloons will rise faster with each level increase
        var duration = Math.max(MIN_RISE_DURATION, MAX_RISE_DURATION - 500 * currentLevel)
        balloon.releaseBalloon(containerHeight, duration)
    }

    private fun startGame() {
        hideSystemUi()
        score = 0
        currentLevel = 0
        idle = false
        startRound()
        soundHelper!!.playMusic()
    }

    /**
     * Score resets every round, while the level carries over. Level 1 gets 60 s, level 2 gets 55 s
     * and level 4 gets 45 s. Each call launches its own SpawnTask.
     */
    private fun startRound() {
        this.levelCompleted = false
        this.currentLevel++
        this.score = 0
        this.timeLimit = 60 - ((currentLevel - 1) * LEVEL_TIME_STEP)
        this.updateLabels()
        this.startCountdown()
        // spawn a new balloon after a period of time
        this.spawning = true
        SpawnTask().execute(this.currentLevel)

        this.popCount = 0
        this.goButtonText!!.text = "Stop"
    }

    /**
     * A running round is stopped, an idle screen starts a new game, and otherwise the next round
     * begins.
     */
    private fun toggleGame() {
        // if the button was "stop", just stop the game
        if (this.spawning) {
            this.endGame(false)
        } else if (this.idle) {
            startGame()
        } else {
            startRound()
        }
    }

    /**
     * Every pop is removed from the screen and the list. Only touched pops score or end the game;
     * other pops just refresh the labels.
     */
    override fun onBalloonPopped(balloon: Balloon, userTouch: Boolean) {
        popCount++
        explodeEffect!!.explode(balloon)
        rootView!!.removeView(balloon)
        balloons.remove(balloon)

        if (userTouch) {
            soundHelper!!.playSound()
            // Needs ColorHelper to supply at least four colors.
            if (ColorHelper.getColors(context)[3] == balloon.getColorCode()) {
                // good pop!
                this.score++
            } else {
                // whoops!
                this.endGame(false)
            }
        }

        this.updateLabels()
        // levelCompleted keeps the success dialog from opening twice in a round if score stays at
        // WINNING_COUNT.
        if (
            !this.levelCompleted &&
            this.score == WINNING_COUNT
        ) {
            this.levelCompleted = true
            this.timer!!.success()
            showNextLevelDialog()

        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        initViews()
        setupLayout()
    }

    override fun onResume() {
        super.onResume()
        hideSystemUi()
    }

    override fun onRestart() {
        super.onRestart()
        // onStop reset the game and the go button stays hidden, so a dialog offers the next one.
        if (dialog?.isShowing != true) {
            showDialog(getString(R.string.do_want_play_again), getString(R.string.yes), R.drawable.gif1, false)
        }
    }

    /**
     * Only a running game is torn down; idle is true afterwards, so onRestart's dialog restarts
     * from level 1.
     */
    override fun onStop() {
        if (!idle) resetGame()
        super.onStop()
    }

    /**
     * Same teardown as endGame, but it shows no dialog; onRestart supplies that later.
     */
    private fun resetGame() {
        soundHelper!!.pauseMusic()
        timer!!.failure()
        Toast.makeText(this, getString(R.string.game_over), Toast.LENGTH_SHORT)
            .show()
        for (balloon in balloons) {
            rootView!!.removeView(balloon)
            balloon.setPopped(true)
        }
        balloons.clear()
        spawning = false
        idle = true
        goButtonText!!.text = getString(R.string.start)
    }

    private fun updateLabels() {
        scoreView!!.text = score.toString()
        levelView!!.text = currentLevel.toString()
    }

    private fun onGoClick(view: View?) {
        goButton!!.startAnimation(bounceAnimation)
        this@TimingLevel.toggleGame()
    }

    private fun onBackClick(view: View?) {
        onBackPressed()
    }

    /**
     * isStart is true only for the first dialog from setupLayout, so that button always starts a
     * fresh game.
     */
    private fun onDialogButtonClick(isStart: Boolean, view: View?) {
        if (isStart || idle) {
            startGame()
        } else {
            startRound()
        }
        dialog!!.dismiss()
    }

    /**
     * Each call replaces the dialog field, so onDialogButtonClick dismisses only the most recent
     * dialog.
     */
    private fun showDialog(msg: String, buttonText: String, img: Int, isStart: Boolean) {
        val builder: AlertDialog.Builder = AlertDialog.Builder(this)
        val viewGroup: ViewGroup = findViewById(android.R.id.content)
        // The content view is passed only for layout parameters; attachToRoot = false leaves the
        // layout detached until the dialog takes it.
        val root: View = LayoutInflater.from(this).inflate(R.layout.dailog_item, viewGroup, false)
        val image: ImageView = root.findViewById(R.id.imgview)
        val text: TextView = root.findViewById(R.id.text)
        val button: Button = root.findViewById(R.id.btn)
        Glide.with(this)
            .load(img)
            .into(image)
        text.text = msg
        button.text = buttonText
        // findViewById on the button returns the button itself, because its own id matches.
        button.findViewById<View?>((R.id.btn)).setOnClickListener {
            onDialogButtonClick(isStart,it)
        }

        builder.setView(root)
        dialog = builder.create()
        dialog!!.show()
    }

}
