/*
 * Replacement for com.amnix.materiallockview.MaterialLockView, a pattern-drawing view that no
 * registry serves, written from its callers in PatternLock. A 3x3 grid of cells fills the view; a
 * touch that goes down and moves adds each cell it enters, once; lifting it reports the cells and
 * their numbers ("1" to "9", one character a cell) to the listener. The cells and the path between
 * them are drawn in the colour of the display mode; stealth mode shows neither.
 */
package com.amnix.materiallockview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MaterialLockView extends View {

    public enum DisplayMode {
        Correct, Wrong
    }

    public static class Cell {
        final int row, column;

        Cell(int row, int column) {
            this.row = row;
            this.column = column;
        }
    }

    public abstract static class OnPatternListener {
        public void onPatternDetected(List<Cell> pattern, String SimplePattern) {
        }
    }

    private final List<Cell> cells = new ArrayList<Cell>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnPatternListener listener;
    private DisplayMode displayMode = DisplayMode.Correct;
    private boolean stealth;

    public MaterialLockView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnPatternListener(OnPatternListener listener) {
        this.listener = listener;
    }

    public void setInStealthMode(boolean inStealthMode) {
        stealth = inStealthMode;
        invalidate();
    }

    public void setDisplayMode(DisplayMode displayMode) {
        this.displayMode = displayMode;
        invalidate();
    }

    public void clearPattern() {
        cells.clear();
        displayMode = DisplayMode.Correct;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                clearPattern();
                // fall through: the cell under the finger is the first one
            case MotionEvent.ACTION_MOVE:
                addCellAt(event.getX(), event.getY());
                return true;
            case MotionEvent.ACTION_UP:
                if (!cells.isEmpty() && listener != null) {
                    StringBuilder simplePattern = new StringBuilder();
                    for (Cell c : cells)
                        simplePattern.append(c.row * 3 + c.column + 1);
                    listener.onPatternDetected(new ArrayList<Cell>(cells), simplePattern.toString());
                }
                return true;
        }
        return super.onTouchEvent(event);
    }

    // A cell is entered within a third of its size around its centre.
    private void addCellAt(float x, float y) {
        float w = getWidth() / 3f, h = getHeight() / 3f;
        if (x < 0 || y < 0 || x >= getWidth() || y >= getHeight())
            return;
        int column = (int) (x / w), row = (int) (y / h);
        if (Math.abs(x - (column + 0.5f) * w) > w / 3 || Math.abs(y - (row + 0.5f) * h) > h / 3)
            return;
        for (Cell c : cells)
            if (c.row == row && c.column == column)
                return;
        cells.add(new Cell(row, column));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth() / 3f, h = getHeight() / 3f, radius = Math.min(w, h) / 6;
        int color = displayMode == DisplayMode.Wrong ? Color.RED : Color.GREEN;
        paint.setStrokeWidth(radius / 2);
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                boolean on = false;
                for (Cell c : cells)
                    on |= c.row == row && c.column == column;
                paint.setColor(on && !stealth ? color : Color.LTGRAY);
                canvas.drawCircle((column + 0.5f) * w, (row + 0.5f) * h, radius, paint);
            }
        }
        if (stealth)
            return;
        paint.setColor(color);
        for (int i = 1; i < cells.size(); i++) {
            Cell a = cells.get(i - 1), b = cells.get(i);
            canvas.drawLine((a.column + 0.5f) * w, (a.row + 0.5f) * h, (b.column + 0.5f) * w, (b.row + 0.5f) * h, paint);
        }
    }
}
