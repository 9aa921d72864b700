/*
 * Counts a value up or down through a table of segments, each entry holding a type and a step
 * count. reset or a start method rewinds to the first segment, and each step call moves one step,
 * setting value and max from the current segment. Type 1 counts from 1 up to the length, type 2
 * from length minus one down to 0, and other types change neither. The call after a segment's last
 * value changes nothing itself but moves to the next segment or, after the last one, marks the
 * progress done.
 */
package app.progress;

public abstract class Progress
{
    private int[][] steps;
    private int segment;
    private int segmentStep;
    private boolean finished;
    /**
     * Starts true, so step does nothing until reset or a start method has run.
     */
    private boolean done = true;
    private int value;
    private int max;

    public void setSteps(int[][] steps)
    {
        this.steps = steps;
    }

    /**
     * value and max keep their previous numbers until the next step sets them.
     */
    public void reset()
    {
        enterSegment(0);
        setDone(false);
    }

    /**
     * With max 3 the values are 1, 2, 3 over three steps; the fourth step ends the segment and
     * sets done.
     */
    public void startAscending(int max)
    {
        int[][] baseSteps = new int[1][2];
        baseSteps[0][0] = 1;
        baseSteps[0][1] = max;
        setSteps(baseSteps);
        reset();
    }

    public void startDescending(int max)
    {
        int[][] baseSteps = new int[1][2];
        baseSteps[0][0] = 2;
        baseSteps[0][1] = max;
        setSteps(baseSteps);
        reset();
    }

    public void step()
    {
        if (isDone())
            return;
        advanceStep();
        if (isFinished())
            advanceSegment();
    }

    public int getValue() { return value; }
    public int getMax() { return max; }

    private void enterSegment(int segment)
    {
        this.segment = segment;
        segmentStep = 0;
        finished = false;
    }

    private int segmentType()
    {
        return steps[segment][0];
    }

    private int segmentLength()
    {
        return steps[segment][1];
    }

    private int segmentIndex()
    {
        return segment;
    }

    private int segmentCount()
    {
        return steps.length;
    }

    private void advanceSegment()
    {
        int nextSegment = segmentIndex();
        nextSegment++;
        if (nextSegment >= segmentCount())
        {
            setDone(true);
        }
        else
        {
            enterSegment(nextSegment);
        }
    }

    private void advanceStep()
    {
        segmentStep++;
        if (segmentStep > segmentLength())
        {
            segmentStep = segmentLength();
            setFinished(true);
        }
        else
        {
            switch (segmentType())
            {
            case 1: // ascending
                max = segmentLength();
                value = segmentStep;
                break;
            case 2: // descending
                max = segmentLength();
                value = max - segmentStep;
                break;
            }
        }
    }

    private void setFinished(boolean finished) { this.finished = finished; }
    private boolean isFinished() { return finished; }

    private void setDone(boolean done) { this.done = done; }
    public boolean isDone() { return done; }
}
