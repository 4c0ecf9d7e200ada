/*
 * Collects an ordered list of demo actions, such as waits, blocks, hand fades, hand-drawing modes,
 * moves, finger presses and callbacks, and hands out an iterator over them. Each action is a small
 * object whose package-private fields the demo runner reads after checking its type. Moves come in
 * three kinds: an absolute point, a point resolved by a callback, or a path relative to the
 * current position.
 */
package com.qualcomm.qces.objectcloneremoveshared.ui;

import android.graphics.Path;
import android.graphics.Point;

import java.util.Iterator;
import java.util.LinkedList;

public final class DemoScriptBuilder
{
  /**
   * Fade length in ms used by the one-argument addHandVisibilityAction.
   */
  private static final int DEFAULT_HAND_APPEAR_DISAPPEAR_DURATION_MS = 300;
  
  private final LinkedList<Action> mActionList = new LinkedList<Action>();

  public static abstract class Action
  {
    /**
     * Milliseconds the action takes; it stays 0 for actions whose add method does not set it.
     */
    int durationMs;
  }
  
  public static class DelayAction extends Action
  {
  }
  
  /**
   * Pauses the script until the activity calls unblockDemo.
   */
  public static class BlockAction extends Action
  {
  }
  
  public static class HandVisibilityAction extends Action
  {
    boolean visible;
  }
  
  public static class HandMultiTouchModeAction extends Action
  {
    public static enum Mode
    {
      /**
       * Plain touch drawing even while several fingers are down.
       */
      NONE,
      PINCH,
      STRETCH,
    }
    
    Mode mode;
  }
  
  public static abstract class TranslateAction extends Action
  {
  }
  
  public static class TranslateAbsoluteAction extends TranslateAction
  {
    /**
     * Absolute target in overlay coordinates.
     */
    int x;
    int y;
  }

  public static class TranslateAbsoluteCallbackAction extends TranslateAction
  {
    public static interface AbsolutePositionCallback
    {
      /**
       * Called when the action runs, not when it is added.
       */
      Point getAbsolutePosition();
    }

    AbsolutePositionCallback callback;
  }

  public static class TranslateRelativePathAction extends TranslateAction
  {
    /**
     * Relative to its own start; the runner places that start at the current position.
     */
    Path path;
  }

  public static class TouchAction extends Action
  {
    boolean down;
    /**
     * For a press, the offset of the new finger from the current position; unused for a lift.
     */
    int dx;
    int dy;
  }

  public static class CallbackAction extends Action
  {
    public static interface Callback
    {
      void callback();
    }

    Callback callback;
  }

  /**
   * Iterates in insertion order. The LinkedList iterator fails fast if actions are added after it
   * is taken and it is then advanced.
   */
  public Iterator<Action> getDemoScript()
  {
    return mActionList.iterator();
  }
  
  public final void addDelayAction(int durationMs)
  {
    DelayAction a = new DelayAction();
    a.durationMs = durationMs;
    mActionList.add(a);
  }
  
  public final void addBlockAction()
  {
    mActionList.add(new BlockAction());
  }
  
  public final void addHandVisibilityAction(boolean visible)
  {
    addHandVisibilityAction(visible, DEFAULT_HAND_APPEAR_DISAPPEAR_DURATION_MS);
  }
  
  public final void addHandVisibilityAction(boolean visible, int durationMs)
  {
    HandVisibilityAction a = new HandVisibilityAction();
    a.visible = visible;
    a.durationMs = durationMs;
    mActionList.add(a);
  }
  
  /**
   * Takes effect at once and has no duration.
   */
  public final void addHandMultiTouchModeAction(HandMultiTouchModeAction.Mode mode)
  {
    HandMultiTouchModeAction a = new HandMultiTouchModeAction();
    a.mode = mode;
    mActionList.add(a);
  }

  public final void addTranslateAction(int x, int y, int durationMs)
  {
    final TranslateAbsoluteAction a = new TranslateAbsoluteAction();
    a.x = x;
    a.y = y;
    a.durationMs = durationMs;
    mActionList.add(a);
  }

  public final void addTranslateAction(TranslateAbsoluteCallbackAction.AbsolutePositionCallback callback, int durationMs)
  {
    final TranslateAbsoluteCallbackAction a = new TranslateAbsoluteCallbackAction();
    a.callback = callback;
    a.durationMs = durationMs;
    mActionList.add(a);
  }

  /**
   * Straight-line move: (50, -20) goes 50 px right and 20 px up over durationMs.
   */
  public final void addTranslateOffsetAction(int dx, int dy, int durationMs)
  {
    final Path path = new Path();
    path.rLineTo(dx, dy);
    addTracePathAction(path, durationMs);
  }

  public final void addTracePathAction(Path path, int durationMs)
  {
    final TranslateRelativePathAction tpa = new TranslateRelativePathAction();
    tpa.path = path;
    tpa.durationMs = durationMs;
    mActionList.add(tpa);
  }
  
  /**
   * The second and later fingers become the target of the moves that follow.
   */
  public final void addPointerDown(int dx, int dy)
  {
    TouchAction a = new TouchAction();
    a.down = true;
    a.dx = dx;
    a.dy = dy;
    mActionList.add(a);
  }
  
  /**
   * Lifts the most recently pressed finger.
   */
  public final void addPointerUp()
  {
    TouchAction a = new TouchAction();
    a.down = false;
    mActionList.add(a);
  }
  
  /**
   * The callback runs on the main thread, and the next action follows with no delay.
   */
  public final void addCallbackAction(CallbackAction.Callback callback)
  {
    CallbackAction a = new CallbackAction();
    a.callback = callback;
    mActionList.add(a);
  }
}
