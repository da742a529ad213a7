/*
 * Runs a balloon-popping challenge in levels: a background SpawnTask sends a fixed batch of
 * balloons per level, and onBalloonPopped scores each balloon as it ends. SpawnTask picks random x
 * positions off the UI thread and hands them to spawnBalloon through publishProgress, which adds
 * and releases each balloon on the main thread. The running and idle flags are shared by the spawn
 * loop, the go button, the dialogs and the pop callback, and they decide whether the next press
 * starts a new game, starts the next round or ends the current game. The container size is read
 * only after the first layout pass, so spawning needs layout to have finished before a round
 * starts. Play moves forward through dialogs shown at setup, after each cleared level, at game
 * over and when the activity restarts.
 */
package com.pritatix.balloonburst

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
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
import effects.ExplodeEffect
import helpers.BounceAnimInterpolator
import helpers.ColorHelper
import helpers.HighScoreHelper
import helpers.SoundHelper
import nl.dionsegijn.konfetti.KonfettiView
import nl.dionsegijn.konfetti.models.Shape
import nl.dionsegijn.konfetti.models.Size
import ru.github.igla.ferriswheel.FerrisWheelView
import java.util.Random

class ChallengeLevel : AppCompatActivity(), Balloon.BalloonListener {

    /**
     * With START_DELAY 1500 and a 500 ms step per level, the base delay is 1500 at level 1, 1000
     * at level 2, and 500 from level 3 on.
     */
    private val MIN_DELAY =
        500 // minimum balloon start delay (in ms), at which point each new level is the same speed
    private val START_DELAY: Int = 1500 // balloon start delay (in ms), at level 1
    private val MIN_BALLOON_DURATION: Int =
        1000 // minimum time (in ms) to travel across the screen, at which point the speed doesn't increase
    private val START_BALLOON_DURATION: Int =
        8000 // time (in ms) to travel across the screen, at level 1
    /**
     * The game ends on the miss that makes misses equal this, which is also the number of pushpins
     * added in setUpGame.
     */
    private val MAX_MISSES: Int = 5 // maximum number of misses before the game is over
    /**
     * Used both as the spawn count in SpawnTask and as the pop count that clears a level, so every
     * spawned balloon must end through onBalloonPopped.
     */
    private val BALLOONS_PER_LEVEL: Int =
        11 // number of balloons to send per level
    private var context: Context? = null
    private var nextColorIndex: Int = 0
    private var lastColorIndex: Int = 0
    /**
     * Stays 0 until the global layout listener in setUpGame runs once.
     */
    private var containerWidth: Int = 0
    private var containerHeight: Int = 0
    private var scoreView: TextView? = null
    private var levelView: TextView? = null
    private var goButtonText: TextView? = null
    private var bounceAnimation: Animation? = null
    private var explodeEffect: ExplodeEffect? = null

    private var balloonContainer: ViewGroup? = null
    private var balloonWidth: Int = 0
    private var balloonDrawable: Int = 0
    /**
     * One pin per allowed miss, in order; the pin at index misses - 1 is switched off on each
     * miss.
     */
    private val pushPins = ArrayList<ImageView>()
    /**
     * Balloons currently in the container; stopGame and showGameOver remove and clear them all.
     */
    private val activeBalloons = ArrayList<Balloon>()

    /**
     * Volatile because SpawnTask reads it on its background thread; setting it false stops
     * spawning after the current sleep ends.
     */
    @Volatile private var running: Boolean = false // is a set of balloons being sent up?
    /**
     * True when the next start must begin a fresh game at level 1; false between levels of the
     * same game.
     */
    private var idle = true // are we between levels/rounds of the game?

    private var currentLevel: Int = 0
    private var score: Int = 0
    private var misses: Int = 0
    /**
     * Counts every balloon that ends in the round, whether tapped or escaped, and is reset in
     * startRound.
     */
    private var poppedCount: Int = 0
    private var ferrisWheel: FerrisWheelView? = null
    private var backButton: ImageView? = null
    private var soundHelper: SoundHelper? = null
    private var screenHeight: Int = 0
    private  var screenWidth: Int = 0


    private var goButtonLayout: LinearLayout? = null

    private var confettiView: KonfettiView? = null
    private var popupDialog: AlertDialog? = null
    private var dialog: AlertDialog? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        findViews()
        setUpGame()
    }

    override fun onResume() {
        super.onResume()
        hideSystemUi()
    }

    override fun onRestart() {
        super.onRestart()
        // onStop ended the game and the go button stays hidden, so a dialog offers the next one.
        if (dialog?.isShowing != true) {
            showDialog(getString(R.string.do_want_play_again), getString(R.string.yes), R.drawable.gif1, false)
        }
    }

    /**
     * AsyncTask whose doInBackground waits between balloons and whose onProgressUpdate runs on the
     * main thread, so views are only touched there.
     */
    private inner class SpawnTask : android.os.AsyncTask<Int, Int, Void>() {
        override fun doInBackground(vararg params: Int?): Void? {
            // The level must be the single execute argument.
            if (params.size != 1) {
                throw AssertionError("Expected 1 param for current level")
            }
            val currentLevel: Int = params[0] ?: 0
            // The base delay is halved: level 1 gives 750, level 2 gives 500, level 3 and later
            // give 250.
            val delay =
                Math.max(MIN_DELAY, START_DELAY - (currentLevel - 1) * 500) / 2
            var count = 0
            // Stops after BALLOONS_PER_LEVEL balloons or as soon as running is cleared by a level
            // end, a game over or onStop.
            while (running && count < BALLOONS_PER_LEVEL) {
                val r = Random()
                // The x position falls in [0, containerWidth - 200); containerWidth must be above
                // 200, otherwise nextInt throws.
                publishProgress(r.nextInt(containerWidth - 200))
                count++
                val waitTime = (r.nextInt(delay) + delay).toLong()
                try {
                    Thread.sleep(waitTime)
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }

            }
            return null
        }

        override fun onProgressUpdate(vararg values: Int?) {
            super.onProgressUpdate(*values)
            val x: Int? = values[0]
            if (x != null) {
                spawnBalloon(x)
            }
        }
    }


    /**
     * Creates a balloon in the next colour of the ColorHelper list, records it as active, places
     * it and starts its rise.
     */
    private fun spawnBalloon(x: Int) {
        lastColorIndex = nextColorIndex
        val balloon = Balloon(
            this,
            ColorHelper.getColors(context)[nextColorIndex],
            balloonWidth,
            balloonDrawable
        )
        activeBalloons.add(balloon)
        // Cycles through the colour list: once the index would equal the list size it goes back to
        // 0, so the colours repeat in order.
        nextColorIndex = if (nextColorIndex + 1 == ColorHelper.getColors(context).size) {
            0
        } else {
            nextColorIndex + 1
        }

        balloon.setX(x.toFloat())
        // The balloon starts one balloon height below the container's bottom edge.
        balloon.setY((containerHeight + balloon.getHeight()).toFloat())
        balloonContainer!!.addView(balloon)
        // how long does it take to get from the bottom to the top of the screen?
        val duration =
            Math.max(MIN_BALLOON_DURATION, START_BALLOON_DURATION - currentLevel * 1000)
        // The duration is 8000 - level * 1000 with a 1000 ms floor, so level 1 gives 7000 ms and
        // level 7 and later give 1000 ms.
        balloon.releaseBalloon(containerHeight, duration)
    }

    /**
     * Sticky immersive mode hides the status and navigation bars; the bars come back briefly on a
     * swipe, so this is called again on resume, on container taps and at game start.
     */
    @SuppressLint("NewApi")
    private fun hideSystemUi() {
        val decorView = findViewById<View>(R.id.activity_main)
        decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                // Keep the layout stable while the navigation bar hides and shows.
                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                // Hide the nav bar and status bar
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_LOW_PROFILE
                )

    }
    /**
     * Caches views and resources; the screen size comes from the default display, and balloonWidth
     * is in pixels.
     */
    private fun findViews() {
        context = this
        ferrisWheel = findViewById(R.id.ferrisWheelView)
        goButtonLayout = findViewById(R.id.linearGoButton)
        backButton=findViewById(R.id.ic_back)
        screenHeight = windowManager.defaultDisplay.height
        screenWidth = windowManager.defaultDisplay.width

        explodeEffect = ExplodeEffect.attach(this)

        confettiView = findViewById(R.id.celebratinEffect)
        bounceAnimation = AnimationUtils.loadAnimation(
            applicationContext,
            R.anim.bounce
        )
        // The bounce animation gets a custom interpolator with the given parameters before use.
        val interpolator = BounceAnimInterpolator(0.2, 20.0)
        bounceAnimation?.setInterpolator(interpolator)
        balloonContainer = findViewById(R.id.activity_main)
        balloonWidth = 150
        balloonDrawable = R.drawable.balloon
    }

    /**
     * Sizes and starts the ferris wheel, wires the listeners, reads the container size after
     * layout and opens the first dialog.
     */
    private fun setUpGame() {
        ferrisWheel!!.setVisibility(View.VISIBLE)
        goButtonLayout!!.layoutParams.height = resources.getDimension(R.dimen._80sdp).toInt()
        goButtonLayout!!.layoutParams.width = resources.getDimension(R.dimen._80sdp).toInt()
        // The wheel is square, with each side 80% of the screen height.
        ferrisWheel!!.layoutParams.height = (screenHeight * 0.8).toInt()
        ferrisWheel!!.layoutParams.width = (screenHeight * 0.8).toInt()
        ferrisWheel!!.buildAndStart()
        Glide.with(this).load(R.drawable.level_two_bg).centerCrop()
            .into(findViewById<ImageView>(R.id.img_bg))
        goButtonLayout!!.setOnClickListener { v: View ->
            goButtonLayout!!.startAnimation(bounceAnimation)
            toggleGame()
        }
        // The go button is hidden, so play starts from dialog buttons.
        goButtonLayout!!.setVisibility(View.GONE)
        hideSystemUi()

         val vto = balloonContainer!!.viewTreeObserver
        if (vto.isAlive) {
            vto.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // The listener removes itself on its first call, so the container size is
                    // captured once.
                    balloonContainer!!.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    containerHeight = balloonContainer!!.height
                    containerWidth = balloonContainer!!.width
                }
            })
        }

        backButton!!.setOnClickListener { onBackPressed() }
        balloonContainer!!.setOnClickListener { v: View? -> hideSystemUi() }

        // display the current score
        scoreView = findViewById(R.id.score_display)
        levelView = findViewById(R.id.level_display)
        pushPins.add(findViewById(R.id.pushpin1))
        pushPins.add(findViewById(R.id.pushpin2))
        pushPins.add(findViewById(R.id.pushpin3))
        pushPins.add(findViewById(R.id.pushpin4))
        pushPins.add(findViewById(R.id.pushpin5))

        goButtonText = findViewById(R.id.go_button)
        updateLabels()
        soundHelper = SoundHelper(this)
        soundHelper!!.prepareMusicPlayer(this)
        // start = true, so this dialog's button always begins a new game.
        showDialog(getString(R.string.dont_burst_red_suggestion), getString(R.string.start), R.drawable.red_balloon, true)

    }

    override fun onStop() {
        // Ending the game here clears balloons and pauses music; onRestart then offers a new game.
        stopGame()
        super.onStop()
    }

    /**
     * While balloons are being sent it ends the game without a score report; when idle it starts a
     * new game; otherwise, between levels, it starts the next round.
     */
    private fun toggleGame() {
        if (running) {
            showGameOver(false)
        } else if (idle) {
            startGame()
        } else {
            startRound()
        }
    }

    /**
     * Resets score, level and misses and restores every pin; currentLevel is 0 so startRound
     * raises it to level 1.
     */
    private fun startGame() {
        hideSystemUi()

        // reset the current score and level
        score = 0
        currentLevel = 0
        misses = 0

        for (pushPin in pushPins) {
            pushPin.setImageResource(R.drawable.pin)
        }

        idle = false // user has interacted; no longer just hovering
        startRound()
        soundHelper!!.playMusic()
    }

    private fun startRound() {
        currentLevel++
        updateLabels()
        // Must be true before execute, or the spawn loop's condition fails at once and no balloon
        // is sent.
        running = true
        SpawnTask().execute(currentLevel)
        poppedCount = 0
        goButtonText!!.text = getString(R.string.stop)
    }

    /**
     * Leaves idle true so the next start is a new game, unlike showLevelCleared.
     */
    private fun stopGame() {
        soundHelper!!.pauseMusic()
        for (balloon in activeBalloons) {
            balloonContainer!!.removeView(balloon)
            balloon.setPopped(true)
        }
        activeBalloons.clear()
        running = false
        idle = true
        goButtonText!!.text = getString(R.string.start)
    }

    private fun updateLabels() {
        scoreView!!.text = score.toString()
        levelView!!.text = currentLevel.toString()
    }
    /**
     * reportScore is true only when the game ends on misses; a stop or a popped forbidden balloon
     * passes false.
     */
    private fun showGameOver(reportScore: Boolean) {
        // stop all balloons from moving
        soundHelper!!.pauseMusic()
        Toast.makeText(
            this, getString(R.string.game_over), Toast.LENGTH_SHORT
        ).show()

        for (balloon in activeBalloons) {
            balloonContainer!!.removeView(balloon)
            balloon.setPopped(true)
        }
        activeBalloons.clear()

        // idle = true makes the dialog's button below start a new game even though start is false.
        running = false
        idle = true
        goButtonText!!.text = getString(R.string.start)

        var message=""
        // Only a game lost on misses reports a score. If it is not a new top score, the plain
        // play-again dialog follows.
        if (reportScore && HighScoreHelper.isTopScore(this, score)) {
            HighScoreHelper.setTopScore(this, score)
            // new high score
            showConfetti(350)
            // The popup shows only the score line, while the dialog's message adds the play_game
            // text after it.
            message = String.format(
                    getString(R.string.your_new_high_score_d),
                    score
                )
            showPopup(message)
            message =  String.format(
                getString(R.string.your_new_high_score_d),
                score)+
                    getString(R.string.play_game)
            }
        else {
            message = getString(R.string.do_want_play_again)
        }

        showDialog(message, getString(R.string.yes), R.drawable.gif1, false)

    }

    /**
     * Shows the next-level dialog with confetti and stops the round; idle stays false, so the
     * dialog button runs startRound for the next level.
     */
    private fun showLevelCleared() {
        showDialog(
            String.format(
                getString(R.string.congo_finish_level_d),
                currentLevel
            ), getString(R.string.next), R.drawable.next_level_final, false
        )
        showConfetti(200)
        running = false
        // After level 2 the label is the start_d string formatted with 3.
        goButtonText!!.text = (String.format(
            getString(R.string.start_d),
            currentLevel + 1
        ))
    }


    private fun showConfetti(particlesPerSecond: Int) {

        // particlesPerSecond are streamed for 3000 ms. Particles start just
        // above the top edge, 50 px past each side, and fly in all directions.
        confettiView!!.build()
            .addColors(Color.YELLOW, Color.GREEN, Color.MAGENTA)
            .setDirection(0.0, 359.0)
            .setSpeed(2f, 5f)
            .setFadeOutEnabled(true)
            .setTimeToLive(1000L)
            .addShapes(Shape.RECT, Shape.CIRCLE)
            .addSizes(Size(12, 5f))
            .setPosition(-50f, confettiView!!.width + 50f, -50f, -50f)
            .streamFor(particlesPerSecond, 3000L)
    }


    /**
     * Shows a short message that closes itself 2000 ms later through a Handler on the main thread;
     * the activity window is set to full screen first.
     */
    private fun showPopup(msg:String) {
        val dialogBuilder = AlertDialog.Builder(this)
        val inflater = this.layoutInflater
        val dialogView: View = inflater.inflate(R.layout.popup, null)
        dialogBuilder.setView(dialogView)
        val popupmsg = dialogView.findViewById<TextView>(R.id.pop_msg)
        popupmsg.text = msg
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        popupDialog = dialogBuilder.create()
        popupDialog!!.show()
        Handler().postDelayed(Runnable { popupDialog!!.dismiss() }, 2000)
    }

    /**
     * Builds the shared dialog; start or idle makes its button begin a new game, otherwise it
     * begins the next round.
     */
    fun showDialog(msg: String, btnText: String, resource: Int, start: Boolean) {
        val dialogBuilder = AlertDialog.Builder(this)
        val viewGroup = findViewById<ViewGroup>(android.R.id.content)
        // Inflates against the content view without attaching it, so the layout parameters of the
        // dialog's root view are resolved.
        val dialogView =
            LayoutInflater.from(this).inflate(R.layout.dailog_item, viewGroup, false)
        val button: Button
        val title: TextView
        val image: ImageView
        image = dialogView.findViewById(R.id.imgview)
        Glide.with(this).load(resource).into(image)
        title = dialogView.findViewById(R.id.text)
        title.text = msg
        button = dialogView.findViewById(R.id.btn)
        button.text = btnText
        button.findViewById<Button>(R.id.btn).setOnClickListener {
            if (start || idle) {
                startGame()
            } else {
                startRound()
            }
            dialog!!.dismiss()
        }
        dialogBuilder.setView(dialogView)
        // The dialog field keeps the most recent dialog, which onRestart checks so a second one is
        // not stacked.
        dialog = dialogBuilder.create()
        dialog!!.show()
    }

    /**
     * userTouch true adds a point, but popping the colour at index 3 ends the game. userTouch false
     * counts a miss unless the balloon has that colour, so letting it go costs nothing.
     */
    override fun onBalloonPopped(balloon: Balloon, userTouch: Boolean) {
        soundHelper!!.playSound()

        // Every balloon that ends counts here, whether tapped or escaped, so a level clears after
        // 11 endings even if some were misses.
        poppedCount++
        explodeEffect!!.explode(balloon)

        balloonContainer!!.removeView(balloon)
        // The balloon leaves the active list, so a later stopGame or showGameOver does not remove
        // it again.
        activeBalloons.remove(balloon)
        // the color at index 3 is the one that must not be popped
        if (userTouch) {
            score++
            if (ColorHelper.getColors(context)[3] == balloon.colorCode) {
                // The point has already been added, but showGameOver(false) reports no score.
                showGameOver(false)
                return
            }
        } else {
            if (ColorHelper.getColors(context)[3] != balloon.colorCode) {
                misses++
                if (misses <= pushPins.size) {
                    pushPins[misses - 1].setImageResource(R.drawable.pin_off)
                }
                // The fifth counted miss ends the game with a score report and skips the level
                // check below.
                if (misses == MAX_MISSES) {
                    showGameOver(true)
                    return
                }
                Toast.makeText(
                    this,
                    getString(R.string.missed_that),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }

        updateLabels()
        // Reached only when the game has not ended, so the eleventh balloon of a round ends the
        // level.
        if (poppedCount == BALLOONS_PER_LEVEL) {
            showLevelCleared()
        }
    }
}
