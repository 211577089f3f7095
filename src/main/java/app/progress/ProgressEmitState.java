/*
 * Mutable holder for the time and progress value of the last progress report, with value-based
 * equality over both fields.
 */
package app.progress;

/**
 * 进度上报状态：记录上次上报时间与上次上报的进度。
 */
public final class ProgressEmitState {
    public long lastEmitAt = 0L;
    public float lastProgress = 0.0F;

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ProgressEmitState)) {
            return false;
        }
        ProgressEmitState other = (ProgressEmitState) o;
        if (lastEmitAt != other.lastEmitAt) {
            return false;
        }
        // Float.compare treats NaN as equal to itself and tells 0.0 from -0.0, so equals stays
        // consistent with Float.hashCode.
        return Float.compare(lastProgress, other.lastProgress) == 0;
    }

    @Override
    public final int hashCode() {
        int result = Long.hashCode(lastEmitAt) * 31;
        return Float.hashCode(lastProgress) + result;
    }

    @Override
    public final String toString() {
        return "ProgressEmitState(lastEmitAt=" + lastEmitAt + ", lastProgress=" + lastProgress + ")";
    }
}
