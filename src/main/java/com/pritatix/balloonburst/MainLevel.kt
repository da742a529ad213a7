/*
 * Runs a balloon-popping game: a background task picks random x positions, and each one becomes a
 * Balloon view that is added to the root layout and released upward. Each Balloon reports back
 * through onBalloonPopped, which updates the score or the miss count, greys out pins, ends the
 * game on the fifth miss and opens the next-level dialog once ten balloons are done. A shared
 * dialog starts play: its button calls startGame for a new or idle game and startSpawning
 * otherwise. The spawning and idle flags together tell a running round, a pause between levels and
 * a stopped game apart.
 */
package com.pritatix.balloonburst

import android.content.Context
import android.graphics.Color
import android.os.AsyncTask
import android.os.Bundle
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

import java.util.Random

import nl.dionsegijn.konfetti.KonfettiView
import nl.dionsegijn.konfetti.models.Shape
import nl.dionsegijn.konfetti.models.Size

import ru.github.igla.ferriswheel.FerrisWheelView

import helpers.BounceAnimInterpolator
import helpers.ColorHelper
import helpers.SoundHelper
import helpers.HighScoreHelper

import effects.ExplodeEffect

/**
 * Implements Balloon.BalloonListener so every spawned Balloon can report its pop back to
 * onBalloonPopped.
 */
class MainLevel : AppCompatActivity(), Balloon.BalloonListener {

    private var colorIndex: Int = 0
    private var gameWidth: Int = 0
    private var gameHeight: Int = 0
    private lateinit var scoreText: TextView
    private lateinit var levelText: TextView
    private val pins = ArrayList<ImageView>()
    private val balloons = ArrayList<Balloon>()
    private lateinit var goButtonText: TextView
    private var bounceAnimation: Animation? = null
    private lateinit var explodeEffect: ExplodeEffect
    private lateinit var backButton: ImageView
    /**
     * Volatile because SpawnTask reads it on a background thread while the UI thread clears it to
     * cut a round short.
     */
    @Volatile private var spawning = false
    /**
     * True between games; spawning false with idle false means paused between levels, so
     * toggleGame and the dialog button resume with startSpawning instead of resetting.
     */
    private var idle = true
    private var level: Int = 0
    private var score: Int = 0
    /**
     * missCount runs across the whole game, while poppedCount counts both scored and missed
     * balloons in the current round and is reset by startSpawning.
     */
    private var missCount: Int = 0
    private var poppedCount: Int = 0
    private var balloonResId: Int = 0
    private var balloonSize: Int = 0
    private lateinit var ferrisWheel: FerrisWheelView
    private lateinit var soundHelper: SoundHelper
    private var displayHeight: Int = 0
    private var displayWidth: Int = 0
    private lateinit var goButtonLayout: LinearLayout

    private lateinit var confettiView: KonfettiView
    private lateinit var rootLayout: ViewGroup
    private lateinit var alertDialog: AlertDialog
    private lateinit var context: Context

    companion object {
        /**
         * Spawn gap bounds: at level 1 maxDelay is max(500, 1500) = 1500, and from level 3 on it
         * is clamped to 500.
         */
        private const val MIN_DELAY_MS = 500
        private const val START_DELAY_MS = 1500
        /**
         * Rise durations in ms: level 1 gives max(1000, 8000 - 1000) = 7000, and level 7 or higher
         * is clamped to 1000.
         */
        private const val MIN_INTERVAL_MS = 1000
        private const val START_INTERVAL_MS = 8000
        private const val MAX_MISSES = 5
        private const val BALLOONS_PER_ROUND = 10
    }

    // Spawns one round of balloons at random x positions, faster on higher levels
    inner class SpawnTask : AsyncTask<Int, Int, Void>() {

        /**
         * Runs off the UI thread and only sleeps and publishes x values, so the views themselves
         * are created in onProgressUpdate.
         */
        override fun doInBackground(vararg params: Int?): Void? {
            if (params.size != 1) {
                throw AssertionError("Expected 1 param for current level")
            }
            val level = params[0]?:0
            // Example: level 2 gives maxDelay = 1500 - 500 = 1000 and minDelay = 500.
            val maxDelay = Math.max(MIN_DELAY_MS, START_DELAY_MS - (level - 1) * 500)
            val minDelay = maxDelay / 2
            for (i in 0 until BALLOONS_PER_ROUND) {
                // Checked before each balloon so that endGame or showNextLevelDialog can stop the
                // round between spawns.
                if (!spawning) {
                    break
                }
                val rand = Random()
                // Needs gameWidth from the first layout pass; x falls in [0, gameWidth - 200),
                // which keeps at least 200 pixels to the right edge.
                val x = rand.nextInt(gameWidth - 200)
                publishProgress(x)
                // The delay lies in [minDelay, 2*minDelay - 1], so at level 1 it is 750 to 1499
                // ms.
                val delay = rand.nextInt(minDelay) + minDelay

                try {
                    // An interruption is only logged and the loop goes on to the next balloon.
                    Thread.sleep(delay.toLong())
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }
            }
            return null
        }

        /**
         * Runs on the UI thread, which is why spawnBalloon can add views to rootLayout here.
         */
        override fun onProgressUpdate(vararg values: Int?) {
            super.onProgressUpdate(*values)
            val x = values[0]
            if(x!=null) {
                spawnBalloon(x)
            }
        }
    }

    private fun showConfetti(particlesPerSecond: Int) {
        // Streams particles for 3 seconds from a band along the top edge that reaches 50 pixels
        // past each side.
        confettiView.build()
            .addColors(Color.YELLOW, Color.GREEN, Color.MAGENTA)
            .setDirection(0.0, 359.0)
            .setSpeed(2f, 5f)
            .setFadeOutEnabled(true)
            .setTimeToLive(1000L)
            .addShapes(Shape.RECT, Shape.CIRCLE)
            .addSizes(Size(12, 5f))
            .setPosition(
                -50f, confettiView.width + 50f, -50f,
                -50f
            )
            .streamFor(
                particlesPerSecond,
                3000L
            )
    }

    /**
     * Does not raise level; startSpawning does that when the dialog button is pressed, and because
     * idle stays false the button resumes rather than resets.
     */
    private fun showNextLevelDialog() {


        showDialog(
            getString(R.string.next_level) + (level + 1),
           getString(R.string.next),
            R.drawable.next_level_final,false
        )

        showConfetti(200)
        spawning = false
        goButtonText.text = String.format(getString(R.string.start_d), level + 1)
    }

    private fun endGame(showScore:Boolean) {
        soundHelper.pauseMusic()
        Toast.makeText(
            this, getString(R.string.game_over),
            Toast.LENGTH_SHORT
        ).show()
        // The list is cleared after the loop rather than inside it, since removing while iterating
        // an ArrayList would throw.
        for (balloon in balloons) {
            rootLayout.removeView(balloon)
            balloon.setPopped(true)
        }
        balloons.clear()
        spawning = false
        // With idle true, the next dialog or go press runs startGame, which resets score, level
        // and pins.
        idle = true
        goButtonText.text = getString(R.string.start)
        // The high score is saved only when the score beats the stored value; the replay dialog
        // shows either way.
        if (showScore) {
            if (HighScoreHelper.isTopScore(this, score)) {
                HighScoreHelper.setTopScore(this, score)
                showConfetti(350)
          }
            showDialog(getString(R.string.do_want_play_again),getString(R.string.yes), R.drawable.gif1, false)
        }
    }

    private fun toggleGame() {
        // Three states: a running round is ended, an idle game is started, and a pause between
        // levels resumes with the next level.
        if (spawning) {
            // if spawning, toggle spawning off
            endGame(false)
        }
        else if (idle) {
            // if already idle, start game
            // (which will start spawning for first level)
            startGame()
        }
        else {
            // if paused, toggle spawning on
            startSpawning()
        }
    }

    private fun initViews() {
        context= this
        ferrisWheel = findViewById(R.id.ferrisWheelView)
        goButtonLayout = findViewById(R.id.linearGoButton)
        backButton = findViewById(R.id.ic_back)

        // displayHeight later sizes the ferris wheel in setUpGame.
        displayHeight = windowManager.defaultDisplay.height
        displayWidth = windowManager.defaultDisplay.width
        explodeEffect = ExplodeEffect.attach(this)
        confettiView = findViewById(R.id.celebratinEffect)
        bounceAnimation =  AnimationUtils.loadAnimation(applicationContext, R.anim.bounce)
        val interpolator = BounceAnimInterpolator(0.2, 20.0)
        bounceAnimation?.interpolator = interpolator
        rootLayout = findViewById(R.id.activity_main)
        // Balloons are 150 pixels, while SpawnTask reserves 200 pixels at the right edge.
        balloonSize = 150
        balloonResId = R.drawable.balloon
    }

    /**
     * The round ends when ten balloons are done, scored or missed: 7 scored plus 3 missed gives
     * poppedCount 10 and the next-level dialog.
     */
    override fun onBalloonPopped(balloon: Balloon, scored: Boolean) {
        soundHelper.playSound()
        poppedCount++
        explodeEffect.explode(balloon)
        rootLayout.removeView(balloon)
        balloons.remove(balloon)
        // update score or miss count
        if (scored) {
            score++
        } else {
            missCount++

            if (missCount <= pins.size) {
                pins[missCount - 1].setImageResource(R.drawable.pin_off)
            }
            if (missCount == MAX_MISSES) {
                // too many misses means game over
                endGame(true)
                // Returning here skips updateLabels and the round check, so the game-over dialog
                // replaces the next-level dialog.
                return
            } else {
                Toast.makeText(
                    this, getString(R.string.missed_that),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
        updateLabels()
        if (poppedCount == BALLOONS_PER_ROUND) {
            showNextLevelDialog()
        }
    }

    private fun spawnBalloon(x: Int) {
        // Colours rotate through the ColorHelper list; with four colours the index goes 0, 1, 2,
        // 3, 0.
        val balloon = Balloon(this,ColorHelper.getColors(context).get(colorIndex), balloonSize, balloonResId)
        balloons.add(balloon)
        colorIndex = if (colorIndex + 1 == ColorHelper.getColors(context).size) 0 else colorIndex + 1
        balloon.x = x.toFloat()
        // Starts below the bottom of the measured game area so the balloon rises into view.
        balloon.y = (gameHeight + balloon.height).toFloat()
        rootLayout.addView(balloon)

        val duration = Math.max(
            MIN_INTERVAL_MS,
            START_INTERVAL_MS - (level * 1000)
        )
        balloon.releaseBalloon(gameHeight, duration)
    }


    /**
     * Reapplied in onResume, on taps on the root layout and in startGame, because the system bars
     * can come back after user interaction.
     */
    private fun hideSystemUi() {
        val decorView = findViewById<ViewGroup>(R.id.activity_main)
        val uiOptions = View.SYSTEM_UI_FLAG_LOW_PROFILE or
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        decorView.systemUiVisibility = uiOptions
    }



    private fun setUpGame() {


        ferrisWheel.visibility = View.VISIBLE
        goButtonLayout.layoutParams.height = resources.getDimension(R.dimen._80sdp).toInt()
        goButtonLayout.layoutParams.width = resources.getDimension(R.dimen._80sdp).toInt()

        // The wheel is made square, with both sides set to 80 percent of the display height.
        ferrisWheel.layoutParams.height = (displayHeight*.8).toInt()
        ferrisWheel.layoutParams.width  = (displayHeight*.8).toInt()
        ferrisWheel.buildAndStart()


        val imgBg = findViewById<ImageView>(R.id.img_bg)
        Glide.with(this).load(R.drawable.level_two_bg).centerCrop().into(imgBg)

        goButtonLayout.visibility = View.GONE
        goButtonLayout.setOnClickListener {
            goButtonLayout.startAnimation(bounceAnimation)
            toggleGame()
        }


        backButton.setOnClickListener {
          onBackPressed()
        }
        hideSystemUi()

        // Set callback to know when game area has been measured
        val vto = rootLayout.viewTreeObserver
        // The listener removes itself after the first layout, so gameWidth and gameHeight are set
        // once and are not updated if the layout later changes size.
        if (vto.isAlive) {
            vto.addOnGlobalLayoutListener(object :
                ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // Remove ourself as the listener to avoid being called again
                    rootLayout.viewTreeObserver
                        .removeOnGlobalLayoutListener(this)

                    gameHeight = rootLayout.height
                    gameWidth = rootLayout.width
                }
            })
        }

        rootLayout.setOnClickListener {
            hideSystemUi()
        }
        scoreText = findViewById(R.id.score_display)
        levelText = findViewById(R.id.level_display)
        // Order matters: the first miss greys pushpin1, and the fifth misses pushpin5.
        pins.add(findViewById(R.id.pushpin1))
        pins.add(findViewById(R.id.pushpin2))
        pins.add(findViewById(R.id.pushpin3))
        pins.add(findViewById(R.id.pushpin4))
        pins.add(findViewById(R.id.pushpin5))
        goButtonText = findViewById(R.id.go_button)
        updateLabels()
        soundHelper = SoundHelper(this)
        soundHelper.prepareMusicPlayer(this)

        // newGame is true, so this first dialog's button always calls startGame.
        showDialog(  getString(R.string.nurst_balloons_suggetion),getString(R.string.start),
            R.drawable.red_balloon,true)


    }



    /**
     * Each call replaces alertDialog, which onRestart reads; newGame forces a fresh game, and
     * otherwise the button follows idle.
     */
    private fun showDialog(message: String,buttonText: String, img: Int, newGame: Boolean) {
        val builder = AlertDialog.Builder(this)
        val viewGroup: ViewGroup = findViewById(android.R.id.content)

        val dialogView: View = LayoutInflater.from(this)
            .inflate(R.layout.dailog_item, viewGroup, false)
        val imgView: ImageView = dialogView.findViewById(R.id.imgview)
        val textView: TextView = dialogView.findViewById(R.id.text)
        val button: Button = dialogView.findViewById(R.id.btn)


        Glide.with(this).load(img).into( imgView )

        textView.setText(
            message
        )
        button.setText(buttonText)
        // findViewById on the button with its own id returns the button itself.
        button.findViewById<View>(R.id.btn)
            .setOnClickListener {
                if (newGame||idle) {
                    startGame()
                }
                else {
                    startSpawning()
                }

                alertDialog.dismiss()
            }


        builder.setView(dialogView)
        alertDialog = builder.create()
        alertDialog.show()

    }

    override fun onResume() {
        super.onResume()
        hideSystemUi()
    }

    override fun onRestart() {
        super.onRestart()
        // onStop ended the game and the go button stays hidden, so a dialog offers the next one.
        if (!alertDialog.isShowing) {
            showDialog(getString(R.string.do_want_play_again), getString(R.string.yes), R.drawable.gif1, false)
        }
    }

    // startGame resets game data and starts spawning for level 1
    private fun startGame() {
        hideSystemUi()
        // level is set to 0 because startSpawning increments it to 1 before the task starts.
        score = 0
        level = 0
        missCount = 0
        for (pin in pins) {
            pin.setImageResource(R.drawable.pin)
        }
        idle = false
        startSpawning()
        soundHelper.playMusic()
    }

    // startSpawning starts spawning for the next level
    private fun startSpawning() {
        // level is raised before execute so the task receives the new level; poppedCount is reset
        // here, and the first balloon of the new round is only added after this method returns,
        // because onProgressUpdate runs later on the UI thread.
        level++
        updateLabels()
        spawning = true
        SpawnTask().execute(level)
        poppedCount = 0
        goButtonText.text = "Stop"
    }
    private fun updateLabels() {
        scoreText.text = score.toString()
        levelText.text = level.toString()
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // initViews must run first because setUpGame uses rootLayout, ferrisWheel, goButtonLayout
        // and backButton, which it assigns.
        initViews()
        setUpGame()
    }
    override fun onStop() {
        super.onStop()
        // Leaving the screen ends a game without showing a score and stops further spawning.
        if (!idle) endGame(false)
    }

}
