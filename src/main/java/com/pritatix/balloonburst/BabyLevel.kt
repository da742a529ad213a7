/*
 * Runs a balloon-popping round. The Go button starts a background loop that picks random
 * horizontal positions, and each position becomes a balloon that is added to the root layout and
 * animated upward. Balloons come back through onBalloonPopped, which removes them, updates the
 * on-screen score and, at 30 pops, announces the level finished with a popup and confetti. The
 * shared running flag is what stops the loop, whether the level is finished, the game is toggled
 * off or the activity stops. bindViews must run before setupViews, and the layout must be measured
 * before spawning so that areaWidth is known.
 */
package com.pritatix.balloonburst

import android.content.Context
import android.graphics.Color
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import effects.ExplodeEffect
import com.bumptech.glide.Glide
import helpers.BounceAnimInterpolator
import helpers.ColorHelper
import helpers.SoundHelper
import helpers.HighScoreHelper
import java.util.Random
import kotlin.math.max
import nl.dionsegijn.konfetti.KonfettiView
import nl.dionsegijn.konfetti.models.Shape
import nl.dionsegijn.konfetti.models.Size
import ru.github.igla.ferriswheel.FerrisWheelView

/**
 * Receives each balloon's outcome through onBalloonPopped as a Balloon.BalloonListener.
 */
class BabyLevel: AppCompatActivity(), Balloon.BalloonListener {

    /**
     * Each pair is only read through max(), so spawn delays derive from 1500 and every rise lasts
     * 5000 ms.
     */
    companion object {
        private const val START_SPAWNING_DELAY_MS = 500
        private const val MAX_SPAWNING_DELAY_MS = 1500
        private const val MIN_ANIMATION_DELAY_MS = 1000
        private const val MAX_ANIMATION_DELAY_MS = 5000
    }

    lateinit var context: Context

    // The root layout
    lateinit var rootLayout: ViewGroup

    private val balloonTypes = IntArray(10)
    /**
     * Position in ColorHelper's color list for the next balloon; spawnBalloon advances it and
     * wraps to 0 at the end.
     */
    var balloonColorIndex = 0

    // The layout's width and height
    var areaWidth = 0
    var areaHeight = 0

    // Text view that displays the current score
    lateinit var scoreView: TextView
    lateinit var levelView: TextView

    // List that stores references to current balloons
    val balloons = mutableListOf<Balloon>()

    lateinit var goButtonView: TextView

    lateinit var bounceAnimation: Animation

    lateinit var explodeEffect: ExplodeEffect

    /**
     * Volatile because the spawn loop reads it on a background thread while the UI thread writes
     * it; setting it false ends that loop after its current sleep.
     */
    @Volatile var running = false

    var readyToStart = true

    var currentLevel = 0
    var score = 0
    var popupDialog: AlertDialog? = null
    /**
     * Counts every balloon reported through onBalloonPopped, popped or missed, and is reset
     * whenever spawning starts.
     */
    var poppedCount = 0
    var balloonSize = 0
    var balloonDrawable = 0

    var ferrisWheelView: FerrisWheelView? = null

    var goButtonLayout: LinearLayout? = null
    var pushpinLayout: LinearLayout? = null
    var levelIndicatorLayout: RelativeLayout? = null
    var backButton: ImageView? = null

    var screenHeight = 0
    var screenWidth = 0

    lateinit var confettiView: KonfettiView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        bindViews()
        setupViews()
    }

    override fun onResume() {
        super.onResume()
        hideSystemUi()
    }

    /**
     * Leaving the screen ends the round without saving a high score, which stops the spawn loop
     * and pauses music.
     */
    override fun onStop() {
        super.onStop()
        endGame(saveHighScore = false)
    }

    private fun bindViews() {
        context = this
        ferrisWheelView = findViewById<FerrisWheelView>(R.id.ferrisWheelView)
        goButtonLayout = findViewById<LinearLayout>(R.id.linearGoButton)
        pushpinLayout = findViewById<LinearLayout>(R.id.pushpins)
        levelIndicatorLayout = findViewById<RelativeLayout>(R.id.relative_level_indicator)

        screenHeight = windowManager.defaultDisplay.height
        screenWidth = windowManager.defaultDisplay.width

        explodeEffect = ExplodeEffect.attach(this)
        confettiView = findViewById(R.id.celebratinEffect)
        bounceAnimation = AnimationUtils.loadAnimation(applicationContext, R.anim.bounce)
        // Custom interpolator for the bounce animation
        val interpolator = BounceAnimInterpolator(0.2, 20.0)
        bounceAnimation.interpolator = interpolator

        rootLayout = findViewById<ViewGroup>(R.id.activity_main)
        backButton = findViewById(R.id.ic_back)
        balloonDrawable = R.drawable.balloon_baby
        balloonSize = 220
    }

    // Sets up the views, listeners and game effects
    private fun setupViews() {

        ferrisWheelView?.visibility = View.GONE
        pushpinLayout?.visibility = View.GONE
        levelIndicatorLayout?.visibility = View.GONE
        Glide.with(this).load(R.drawable.level_two_bg).centerCrop().into(findViewById<ImageView>(R.id.img_bg))

        goButtonLayout?.setOnClickListener(this::onGoButtonClick)
        backButton?.setOnClickListener(this::onBackButtonClick)

        hideSystemUi()

        // Observe the height and width of the rootLayout
        val vto = rootLayout.getViewTreeObserver()
        // The root's size is unknown until layout, so it is read once on the first global layout
        // pass, and the listener removes itself so later passes don't repeat the read.
        if (vto.isAlive) {
            vto.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    rootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this)
                    areaHeight = rootLayout.height
                    areaWidth = rootLayout.width
                }
            })
        }

        rootLayout.setOnClickListener(this::onRootClick)

        // Get reference to score view
        scoreView = findViewById<TextView>(R.id.score_display)
        levelView = findViewById<TextView>(R.id.level_display)
        goButtonView = findViewById<TextView>(R.id.go_button)

        updateScore()

        // soundHelper must exist before onStop, because endGame calls it.
        soundHelper = SoundHelper(this)
        soundHelper.prepareMusicPlayer(this)
    }

    fun onBackButtonClick(view: View) {
        onBackPressed()
    }

    // Called when the root layout is clicked
    fun onRootClick(view: View) {
        hideSystemUi()
    }

    // Called when the 'go' button is clicked
    fun onGoButtonClick(view: View) {
        goButtonLayout?.startAnimation(bounceAnimation)
        toggleGame()
    }

    /**
     * Runs for both outcomes: the balloon is always exploded and removed from the layout and the
     * list, and only a true popped flag adds a point, while false shows a missed message.
     */
    override fun onBalloonPopped(balloon: Balloon, popped: Boolean) {
        soundHelper.playSound()
        poppedCount++
        explodeEffect.explode(balloon)

        rootLayout.removeView(balloon)
        balloons.remove(balloon)

        if (popped) {
            // The balloon was popped
            score++

            if (score == 30) {
                // Fires only on the exact pop that reaches 30, so later pops of balloons still on
                // screen don't repeat it.
                showLevelComplete()
            }

        } else {
            // The balloon was missed
            Toast.makeText(this, getString(R.string.missed_that), Toast.LENGTH_SHORT).show()
        }

        updateScore()
    }

    /**
     * Stops the spawn loop by clearing running but leaves balloons already on screen in place,
     * unlike endGame.
     */
    fun showLevelComplete() {
        val message = String.format(getString(R.string.congo_finish_level_d), score)
        showPopup(message)
        showConfetti(300)
        running = false
        goButtonView.text = String.format(getString(R.string.start))
    }

    // ends the current play session
    fun endGame(saveHighScore: Boolean) {
        soundHelper.pauseMusic()
        // Display a message
        Toast.makeText(this, getString(R.string.game_over), Toast.LENGTH_SHORT).show()
        // Remove remaining balloons
        for (balloon in balloons) {
            // Each balloon is detached and marked popped before the list is cleared, so the list
            // is empty once the round ends.
            rootLayout.removeView(balloon)
            balloon.setPopped(true)
        }
        balloons.clear()

        // Restore defaults
        running = false
        readyToStart = true
        goButtonView.text = getString(R.string.start)

        // Check high score
        if (saveHighScore && HighScoreHelper.isTopScore(this, score)) {
            // A top score is stored only when the caller passes true and HighScoreHelper accepts
            // the score as a top score.
            HighScoreHelper.setTopScore(this, score)
            showConfetti(350)
            val message = String.format(getString(R.string.your_new_high_score_d), score)
            showPopup(message)
        }
    }

    // Toggles the current game state (started/stopped)
    fun toggleGame() {
        // A running round is stopped without saving its score; otherwise a new round begins.
        if (running) {
            // Stop
            endGame(saveHighScore = false)
        } else {
            // Start
            startGame()
        }
    }

    /**
     * Shows the message in the custom popup layout and closes it by itself after 2000 ms; the
     * dialog is kept in popupDialog so that dismissPopup can reach it.
     */
    fun showPopup(message: String) {
        val builder = AlertDialog.Builder(this)
        val inflater = layoutInflater
        val dialogLayout = inflater.inflate(R.layout.popup, null)
        builder.setView(dialogLayout)
        
        val msgView = dialogLayout.findViewById<TextView>(R.id.pop_msg)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        msgView.text = message
        popupDialog = builder.create()
        popupDialog!!.show()

        Handler().postDelayed(Runnable { this.dismissPopup() }, 2000)
    }

    /**
     * Relies on showPopup having run first, since it dereferences popupDialog, and then reapplies
     * the immersive flags.
     */
    fun dismissPopup() {
        popupDialog!!.dismiss()
        hideSystemUi()
    }

    // Starts the game
    private fun startGame() {
        // Score resets here before spawning, so each round counts from zero toward the 30 needed.
        hideSystemUi()
        // Reset score
        score = 0
        // Launch a spawner
        startSpawning()
        soundHelper.playMusic()
    }

    lateinit var soundHelper: SoundHelper

    /**
     * Immersive sticky mode with status and navigation bars hidden, reapplied on resume, on root
     * clicks, after each popup and at round start.
     */
    fun hideSystemUi() {
        val hideFlags
                = (View.SYSTEM_UI_FLAG_LOW_PROFILE
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
        findViewById<View>(R.id.activity_main).systemUiVisibility = hideFlags
    }

    private fun startSpawning() {
        updateScore()
        running = true
        // running is set true before the task starts, so its loop doesn't exit at once;
        // currentLevel is passed, but the task only checks that exactly one value arrived.
        BalloonSpawnTask().execute(currentLevel)
        poppedCount = 0
    }

    private fun updateScore() {
        scoreView.text = score.toString()
    }

    /**
     * Keeps spawning off the UI thread: doInBackground chooses positions and sleeps, and
     * publishProgress hands each position to onProgressUpdate on the UI thread, where the balloon
     * is built.
     */
    inner class BalloonSpawnTask : AsyncTask<Int, Int, Void>() {
        override fun doInBackground(vararg params: Int?): Void? {
            if (params.size != 1) {
                throw AssertionError("Expected 1 param for current level")
            }

            val delayMax = max(START_SPAWNING_DELAY_MS, MAX_SPAWNING_DELAY_MS)
            // delayMax is 1500, so delayMin is 750 and each sleep is nextInt(750) + 750, between
            // 750 and 1499 ms.
            val delayMin = delayMax / 2

            while (running) {
                val r = Random()
                // x falls from 0 to areaWidth - 201, leaving a 200-pixel margin on the right;
                // areaWidth must exceed 200, because nextInt throws on a non-positive bound.
                val x = r.nextInt(areaWidth - 200)
                publishProgress(x)
                // Sleep for random time
                val delay = (r.nextInt(delayMin) + delayMin).toLong()
                // An interrupted sleep is only logged, and the loop keeps going until running
                // turns false.
                try {
                    Thread.sleep(delay)
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }
            }
            return null
        }

        override fun onProgressUpdate(vararg values: Int?) {
            super.onProgressUpdate(*values)
            // Add balloon on UI thread
            values[0]?.let {
                // One balloon per published position; null values are skipped.
                spawnBalloon(it)
            }
        }
    }

    fun spawnBalloon(x: Int) {
        // Create new balloon and add it to the view
        val balloon = Balloon(this,
            ColorHelper.getColors(context)[balloonColorIndex],
            balloonSize,
            balloonDrawable
        )
        balloons.add(balloon)
        // Wraps the color index: with a five-color list, index 4 gives 4 + 1 == 5, so the next
        // balloon uses index 0.
        balloonColorIndex = if (balloonColorIndex + 1 == ColorHelper.getColors(context).size)
            0 else
            balloonColorIndex + 1
        balloon.setX(x.toFloat())
        // Starts the balloon below the visible area, at the area height plus its own height, so it
        // rises in from the bottom edge.
        balloon.y = (areaHeight + balloon.height).toFloat()
        rootLayout.addView(balloon)

        // Animate the balloon
        val duration = max(MIN_ANIMATION_DELAY_MS, MAX_ANIMATION_DELAY_MS)
        // duration is max(1000, 5000) = 5000, so every balloon gets the same rise time over
        // areaHeight.
        balloon.releaseBalloon(areaHeight, duration)
    }

    private fun showConfetti(particlesPerSecond: Int) {
        // Emits rectangles and circles from a line just above the view that reaches 50 px past
        // each side, in all directions, for 3000 ms at the given rate per second, with each
        // particle fading over 1000 ms.
        confettiView.build()
            .addColors(Color.YELLOW, Color.GREEN, Color.MAGENTA)
            .setDirection(0.0, 359.0)
            .setSpeed(2f, 5f)
            .setFadeOutEnabled(true)
            .setTimeToLive(1000L)
            .addShapes(Shape.RECT, Shape.CIRCLE)
            .addSizes(Size(12, 5f))
            .setPosition(-50f, (confettiView.width + 50f), -50f,-50f)
            .streamFor(particlesPerSecond, 3000L)
    }
}
