package app.gauge;

public final class SpinnerTimingKt {

    // Milliseconds per step when a full 360-degree turn is split into stepsCount steps
    public static final long stepDurationMs(int stepsCount) {
        // Integer division truncates first: 7 steps gives 51000; zero steps gives 0.
        return stepsCount == 0 ? 0L : 360 / stepsCount * 1000;
    }
}
