/*
 * Animates a set of particle strands that hang from one pointer-driven root particle, and draws
 * each strand as a chain of antialiased lines into the applet's pixel buffer. startRendering reads
 * the size and grid parameters and allocates the nodes with one extra root slot at the end. It
 * then builds the per-layer ramps and rest positions and applies a random rotation to the shared
 * transform. On each frame, onFrameStart calls blurFrame or copyBackBuffer, drifts six colour
 * phases to rebuild the per-layer colour ramp, and hands over to moveAndDrawStrands. That method
 * moves the root, projects every node to 16.16 screen coordinates, draws each node's segment to
 * its parent and rotates its rest position by the transform. keyDown, mouseMove and mouseExit only
 * change fields that the next frame reads: transform, useBlur, the brightness ramp and the pointer
 * offset.
 */
import java.awt.Cursor;
import java.awt.Event;
import java.util.Random;

public final class wulines extends BlurFrameApplet {
    /**
     * Holds nodeCount strand nodes plus the root at index nodeCount. A strand node's index is
     * layer * nodesPerLayer + strand, so one layer of every strand is stored contiguously.
     */
    private Particle[] nodes;
    private int nodeCount;
    /**
     * Per-frame velocity of the root particle, damped and pulled toward the pointer offset in
     * moveAndDrawStrands and clamped to ±5.
     */
    private float velocityX = 0.0F;
    private float velocityY = 0.0F;
    private float accelerationX = 0.0F;
    private float accelerationY = 0.0F;
    /**
     * Strands form a gridWidth by gridWidth lattice of directions, so nodesPerLayer is gridWidth
     * squared. gridDepth is the number of nodes along each strand.
     */
    private int gridWidth;
    private int gridDepth;
    private int nodesPerLayer;
    private int layerOffset;
    /**
     * One packed 0xRRGGBB colour per layer, rebuilt at the start of every frame.
     */
    private int[] colorRamp;
    /**
     * One blend weight per layer, passed as the brightness argument to drawAntialiasedLine. It is
     * rebuilt only at start-up and on the '+' and '-' keys.
     */
    private int[] brightnessRamp;
    /**
     * The '+' and '-' keys move brightnessStart in steps of 5 within 0..255; brightnessEnd stays
     * fixed.
     */
    private int brightnessStart = 64;
    private int brightnessEnd = 255;
    private float sizeParam;
    private float centerPoint;
    private int ambientLight = 64;
    private int spinAngleX = 0;
    private int spinAngleY = 0;
    private int spinAngleZ = 0;
    /**
     * Random starting rotation per axis, each in 0..9, handed to transform.rot in startRendering.
     */
    private int initialRotationX;
    private int initialRotationY;
    private int initialRotationZ;
    /**
     * Pointer position relative to the default centre, scaled to the current size; the root
     * particle is pulled toward it.
     */
    private int pointerOffsetX = 0;
    private int pointerOffsetY = 0;
    private int frameDelay;
    private int frameIndex;
    /**
     * Rotation applied to every node's rest position on every frame, so it sets a spin rate rather
     * than a fixed orientation. The arrow keys compose small extra rotations into it.
     */
    private Matrix3 transform;
    /**
     * Scratch matrix that keyDown rebuilds before each multiply into transform.
     */
    private Matrix3 deltaTransform;
    private boolean running;
    private boolean useBlur = true;
    /**
     * Indices into the trig tables; each frame advances them by a random step and wraps them
     * modulo tableSize.
     */
    private int redPhase = 0;
    private int greenPhase = 0;
    private int bluePhase = 0;
    private int highlightRedPhase = 0;
    private int highlightGreenPhase = 0;
    private int highlightBluePhase = 0;
    private static Random random;

    /**
     * The back buffer is prepared first so that the strands drawn afterwards blend over the
     * previous frame's pixels rather than over an empty frame.
     */
    void onFrameStart() {
        if(useBlur) blurFrame();
        else copyBackBuffer();

        // Each phase advances by 0..bound-1 steps. The different bounds make the channels drift at
        // unrelated speeds, so the colours don't cycle in step.
        redPhase = (redPhase + randomInt(8)) % Matrix3.tableSize;
        greenPhase = (greenPhase + randomInt(15)) % Matrix3.tableSize;
        bluePhase = (bluePhase + randomInt(26)) % Matrix3.tableSize;
        highlightRedPhase = (highlightRedPhase + randomInt(7)) % Matrix3.tableSize;
        highlightGreenPhase = (highlightGreenPhase + randomInt(32)) % Matrix3.tableSize;
        highlightBluePhase = (highlightBluePhase + randomInt(17)) % Matrix3.tableSize;
        // 127 * cos + 128 lies in 1..255, so each base channel fits in 8 bits.
        int red = (int)(127F * Matrix3.cosTable[redPhase] + 128F);
        int green = (int)(127F * Matrix3.cosTable[greenPhase] + 128F);
        int blue = (int)(127F * Matrix3.cosTable[bluePhase] + 128F);
        // 96 * sin + 159 lies in 63..255, so highlight channels never drop below 63.
        int highlightRed = (int)(96F * Matrix3.sinTable[highlightRedPhase] + 159F);
        int highlightGreen = (int)(96F * Matrix3.sinTable[highlightGreenPhase] + 159F);
        int highlightBlue = (int)(96F * Matrix3.sinTable[highlightBluePhase] + 159F);
        float dRed = highlightRed - red;
        float dGreen = highlightGreen - green;
        float dBlue = highlightBlue - blue;
        // Spreads a quarter sine wave over the layers. Layer 0 (sin 0) gets the base colour and
        // the last layer (sin π/2 = 1) gets the highlight colour.
        float angleStep = (float)(Math.PI / 2 / (gridDepth - 1));
        double sinValue;
        for(int index = 0; index < gridDepth; index++)
        {
            sinValue = Math.sin(index * angleStep);
            // Each channel lies between its base and highlight values, so it stays within 0..255
            // and the shifts cannot spill into a neighbouring channel. Example: gridDepth 5 gives
            // a step of π/8, so layer 2 uses sin(π/4) ≈ 0.707. With red 100 and highlightRed 200,
            // its red channel is 100 + 100 * 0.707 = 170.
            colorRamp[index] = ((int)(red + dRed * sinValue) << 16) | ((int)(green + dGreen * sinValue) << 8) | (int)(blue + dBlue * sinValue);
        }

        moveAndDrawStrands(transform);
    }

    /**
     * Builds a linear ramp that equals end at layer 0 and falls to start + step at the last layer.
     * Example: start 64, end 255 and gridDepth 4 give a step of 47.75 and the ramp 255, 207, 159,
     * 111. If '+' pushes start above end, the step turns negative and the ramp rises instead.
     */
    private void fillBrightnessRamp(int start, int end)
    {
        float step = (float)(end - start) / gridDepth;
        for(int k = 0; k < gridDepth; k++)
        {
            brightnessRamp[k] = (int)(start + (gridDepth - k) * step);
        }
    }

    private static int packRgb(int r, int g, int b)
    {
        return (r << 16) | (g << 8) | b;
    }

    // Draws an antialiased line between two 16.16 fixed-point endpoints, blending
    // the color into the pixel buffer weighted by the given brightness.
    private void drawAntialiasedLine(int x0, int y0, int x1, int y1, int color, int brightness)
    {
        int[] pixels = getPixels();
        int offsetA = 1;
        int offsetB = 1;
        try
        {
            // Clip bounds are in 16.16 and keep a one-pixel margin on every side, because each
            // step writes a pair of adjacent rows or columns. Subtraction binds tighter than the
            // shift, so maxX is (width - 2) << 16.
            int minX = 0x10000;
            int minY = 0x10000;
            int maxX = width - 2 << 16;
            int maxY = height - 2 << 16;
            // Outcodes: 8 above, 4 below, 2 right, 1 left of the clip area
            int outcode0 = 0;
            int outcode1 = 0;
            if(y0 < minY)
                outcode0 |= 8;
            else
            if(y0 > maxY)
                outcode0 |= 4;
            if(x0 > maxX)
                outcode0 |= 2;
            else
            if(x0 < minX)
                outcode0 |= 1;
            if(y1 < minY)
                outcode1 |= 8;
            else
            if(y1 > maxY)
                outcode1 |= 4;
            if(x1 > maxX)
                outcode1 |= 2;
            else
            if(x1 < minX)
                outcode1 |= 1;
            // Both endpoints lie beyond the same edge, so no part of the line can be visible.
            if((outcode0 & outcode1) != 0)
                return;
            // Channels stay in their packed positions, so the blend below can weight each one in
            // place and mask the result back out.
            int red = color & 0xff0000;
            int green = color & 0xff00;
            int blue = color & 0xff;
            // Lines that cross the margin take the per-pixel checked path. Lines with both
            // endpoints inside take the unchecked path further down.
            if(outcode0 != 0 || outcode1 != 0)
            {
                int clipMinX = minX >> 16;
                int clipMinY = minY >> 16;
                int clipMaxX = maxX >> 16;
                int clipMaxY = maxY >> 16;
                long dx = x1 - x0;
                long dy = y1 - y0;
                long absDx = dx >= 0L ? dx : -dx;
                long absDy = dy >= 0L ? dy : -dy;
                // X-major case: the loop steps one column at a time and splits each column's
                // weight between two vertically adjacent pixels.
                if(absDx > absDy)
                {
                    // Swapping the endpoints makes the loop always run left to right.
                    if(dx < 0L)
                    {
                        int swap = x0;
                        x0 = x1;
                        x1 = swap;
                        swap = y0;
                        y0 = y1;
                        y1 = swap;
                        dx = -dx;
                        dy = -dy;
                    }
                    int startX = x0 >> 16;
                    int x = startX;
                    int endX = x1 >> 16;
                    // fracStart is the 16.16 distance from x0 to the centre of its column. fracMid
                    // adds half a pixel to give that column's coverage, and fracEnd is x1's
                    // fraction, used as the last column's coverage. Example: x0 = 10.25 gives
                    // startX 10, fracStart 0.25 and a first-column coverage of 0.75.
                    long fracStart = (x << 16) + 32768 - x0;
                    long fracMid = fracStart + 32768L;
                    long fracEnd = x1 - (endX << 16);
                    // |dy| < |dx| here, so the 16.16 slope stays below 65536. Each column
                    // therefore advances at most one row pair.
                    int slope = (int)((dy << 16) / absDx);
                    // yCur is the line's y at the centre of the first column.
                    int yCur = (int)(y0 + (fracStart * slope >> 16));
                    int rowA;
                    int rowB;
                    int yStep;
                    int rowStep;
                    int fraction;
                    // rowA and rowB straddle yCur, and fraction is the line's 16.16 offset from
                    // the centre of the first row. Example (dy ≥ 0): yCur 20.75 gives rowB 21,
                    // rowA 20 and fraction 0.25, so row 20 gets weight 0.75 and row 21 gets 0.25.
                    // For a falling line the slope is negated so that fraction still grows as the
                    // line moves, and rows step by -1.
                    if(dy < 0L)
                    {
                        slope = -slope;
                        rowA = yCur + 32768 >> 16;
                        rowB = rowA - 1;
                        yStep = -1;
                        rowStep = -width;
                        fraction = (rowA << 16) + 32768 - yCur;
                    } else
                    {
                        rowB = yCur + 32768 >> 16;
                        rowA = rowB - 1;
                        yStep = 1;
                        rowStep = width;
                        fraction = yCur - (rowA << 16) - 32768;
                    }
                    // Flat indices of the two pixels in the current column, kept in step with rowA
                    // and rowB.
                    int index0 = x + rowA * width;
                    int index1 = x + rowB * width;
                    do
                    {
                        // Each row is checked on its own, because near an edge one pixel of the
                        // pair can be inside while the other is outside.
                        boolean inA = rowA >= clipMinY && rowA <= clipMaxY;
                        boolean inB = rowB >= clipMinY && rowB <= clipMaxY;
                        if(x >= clipMinX && x <= clipMaxX && (inA || inB))
                        {
                            int alphaA;
                            int alphaB;
                            if(x == startX)
                            {
                                // Multiplying two 16.16 values leaves 32 fraction bits; >> 24
                                // keeps 8 of them. The pair sums to brightness times the end
                                // column's coverage.
                                alphaA = (int)((fracMid * fraction >> 24) * brightness >> 8);
                                alphaB = (int)(brightness * fracMid >> 16) - alphaA;
                            } else
                            if(x == endX)
                            {
                                alphaA = (int)((fracEnd * fraction >> 24) * brightness >> 8);
                                alphaB = (int)(brightness * fracEnd >> 16) - alphaA;
                            } else
                            {
                                // fraction >> 8 gives 0..255, so in interior columns alphaA +
                                // alphaB is exactly brightness.
                                alphaA = (fraction >> 8) * brightness >> 8;
                                alphaB = brightness - alphaA;
                            }
                            if(inA)
                            {
                                // For alpha in 0..255, alpha ^ 0xff equals 255 - alpha, so each
                                // channel becomes (old * (255 - a) + colour * a) >> 8. The red
                                // product can pass Integer.MAX_VALUE and wrap, but the mask keeps
                                // only bits 16–23 after the shift. Neither the wrap nor the sign
                                // extension reaches those bits.
                                int inv = alphaB ^ 0xff;
                                int pixelA = pixels[index0];
                                pixels[index0] = (((pixelA & 0xff0000) * inv + red * alphaB >> 8) & 0xff0000) | (((pixelA & 0xff00) * inv + green * alphaB >> 8) & 0xff00) | (((pixelA & 0xff) * inv + blue * alphaB >> 8) & 0xff);
                            }
                            if(inB)
                            {
                                int inv = alphaA ^ 0xff;
                                int pixelB = pixels[index1];
                                pixels[index1] = (((pixelB & 0xff0000) * inv + red * alphaA >> 8) & 0xff0000) | (((pixelB & 0xff00) * inv + green * alphaA >> 8) & 0xff00) | (((pixelB & 0xff) * inv + blue * alphaA >> 8) & 0xff);
                            }
                        }
                        // When fraction passes one whole pixel, its integer part is dropped and
                        // the row pair, with both indices, moves one row in the line's direction.
                        fraction += slope;
                        if(fraction > 65535)
                        {
                            fraction &= 0xffff;
                            rowA += yStep;
                            rowB += yStep;
                            index0 += rowStep;
                            index1 += rowStep;
                        }
                        x++;
                        index0++;
                        index1++;
                    } while(x <= endX);
                } else
                {
                    // Y-major case, the mirror of the x-major branch: it steps one row at a time
                    // and splits the weight between two horizontally adjacent pixels.
                    if(dy < 0L)
                    {
                        int swap = x0;
                        x0 = x1;
                        x1 = swap;
                        swap = y0;
                        y0 = y1;
                        y1 = swap;
                        dx = -dx;
                        dy = -dy;
                    }
                    int startY = y0 >> 16;
                    int y = startY;
                    int endY = y1 >> 16;
                    long fracStart = (y << 16) + 32768 - y0;
                    long fracMid = fracStart + 32768L;
                    long fracEnd = y1 - (endY << 16);
                    // Here |dx| ≤ |dy|. A zero-length line reaches this division with absDy 0; the
                    // long division throws, the catch below swallows it, and nothing is drawn.
                    int slope = (int)((dx << 16) / absDy);
                    int xCur = (int)(x0 + (fracStart * slope >> 16));
                    int colA;
                    int colB;
                    int xStep;
                    int fraction;
                    // colA and colB straddle xCur in the same way rowA and rowB do in the x-major
                    // branch, and a leftward-leaning line steps columns by -1.
                    if(dx < 0L)
                    {
                        slope = -slope;
                        colA = xCur + 32768 >> 16;
                        colB = colA - 1;
                        xStep = -1;
                        fraction = (colA << 16) + 32768 - xCur;
                    } else
                    {
                        colB = xCur + 32768 >> 16;
                        colA = colB - 1;
                        xStep = 1;
                        fraction = xCur - (colA << 16) - 32768;
                    }
                    // Both indices start on row y and move down one full row per step.
                    int index0 = width * y + colA;
                    int index1 = width * y + colB;
                    do
                    {
                        boolean inA = colA >= clipMinX && colA <= clipMaxX;
                        boolean inB = colB >= clipMinX && colB <= clipMaxX;
                        if(y >= clipMinY && y <= clipMaxY && (inA || inB))
                        {
                            int alphaA;
                            int alphaB;
                            if(y == startY)
                            {
                                alphaA = (int)((fracMid * fraction >> 24) * brightness >> 8);
                                alphaB = (int)(brightness * fracMid >> 16) - alphaA;
                            } else
                            if(y == endY)
                            {
                                alphaA = (int)((fracEnd * fraction >> 24) * brightness >> 8);
                                alphaB = (int)(brightness * fracEnd >> 16) - alphaA;
                            } else
                            {
                                alphaA = (fraction >> 8) * brightness >> 8;
                                alphaB = brightness - alphaA;
                            }
                            if(inA)
                            {
                                int inv = alphaB ^ 0xff;
                                int pixelA = pixels[index0];
                                pixels[index0] = (((pixelA & 0xff0000) * inv + red * alphaB >> 8) & 0xff0000) | (((pixelA & 0xff00) * inv + green * alphaB >> 8) & 0xff00) | (((pixelA & 0xff) * inv + blue * alphaB >> 8) & 0xff);
                            }
                            if(inB)
                            {
                                int inv = alphaA ^ 0xff;
                                int pixelB = pixels[index1];
                                pixels[index1] = (((pixelB & 0xff0000) * inv + red * alphaA >> 8) & 0xff0000) | (((pixelB & 0xff00) * inv + green * alphaA >> 8) & 0xff00) | (((pixelB & 0xff) * inv + blue * alphaA >> 8) & 0xff);
                            }
                        }
                        fraction += slope;
                        if(fraction > 65535)
                        {
                            fraction &= 0xffff;
                            colA += xStep;
                            colB += xStep;
                            index0 += xStep;
                            index1 += xStep;
                        }
                        y++;
                        index0 += width;
                        index1 += width;
                    } while(y <= endY);
                }
            } else
            {
                // Same arithmetic as the checked path, minus the per-pixel bounds tests, because
                // both endpoints lie inside the one-pixel margin. Only the indices are tracked,
                // not the row or column numbers.
                long dx = x1 - x0;
                long dy = y1 - y0;
                long absDx = dx >= 0L ? dx : -dx;
                long absDy = dy >= 0L ? dy : -dy;
                if(absDx > absDy)
                {
                    if(dx < 0L)
                    {
                        int swap = x0;
                        x0 = x1;
                        x1 = swap;
                        swap = y0;
                        y0 = y1;
                        y1 = swap;
                        dx = -dx;
                        dy = -dy;
                    }
                    int startX = x0 >> 16;
                    int x = startX;
                    int endX = x1 >> 16;
                    long fracStart = (x << 16) + 32768 - x0;
                    long fracMid = fracStart + 32768L;
                    long fracEnd = x1 - (endX << 16);
                    int slope = (int)((dy << 16) / absDx);
                    int yCur = (int)(y0 + (fracStart * slope >> 16));
                    int rowA;
                    int rowB;
                    int yStep;
                    int rowStep;
                    int fraction;
                    if(dy < 0L)
                    {
                        slope = -slope;
                        rowA = yCur + 32768 >> 16;
                        rowB = rowA - 1;
                        yStep = -1;
                        rowStep = -width;
                        fraction = (rowA << 16) + 32768 - yCur;
                    } else
                    {
                        rowB = yCur + 32768 >> 16;
                        rowA = rowB - 1;
                        yStep = 1;
                        rowStep = width;
                        fraction = yCur - (rowA << 16) - 32768;
                    }
                    int index0 = x + rowA * width;
                    int index1 = x + rowB * width;
                    do
                    {
                        int alphaA;
                        int alphaB;
                        if(x == startX)
                        {
                            alphaA = (int)((fracMid * fraction >> 24) * brightness >> 8);
                            alphaB = (int)(brightness * fracMid >> 16) - alphaA;
                        } else
                        if(x == endX)
                        {
                            alphaA = (int)((fracEnd * fraction >> 24) * brightness >> 8);
                            alphaB = (int)(brightness * fracEnd >> 16) - alphaA;
                        } else
                        {
                            alphaA = (fraction >> 8) * brightness >> 8;
                            alphaB = brightness - alphaA;
                        }
                        // inv weights the second pixel and invB the first, matching the checked
                        // path's pairing of alphaA with index1 and alphaB with index0.
                        int inv = alphaA ^ 0xff;
                        int invB = alphaB ^ 0xff;
                        int pixelA = pixels[index0];
                        pixels[index0] = (((pixelA & 0xff0000) * invB + red * alphaB >> 8) & 0xff0000) | (((pixelA & 0xff00) * invB + green * alphaB >> 8) & 0xff00) | (((pixelA & 0xff) * invB + blue * alphaB >> 8) & 0xff);
                        int pixelB = pixels[index1];
                        pixels[index1] = (((pixelB & 0xff0000) * inv + red * alphaA >> 8) & 0xff0000) | (((pixelB & 0xff00) * inv + green * alphaA >> 8) & 0xff00) | (((pixelB & 0xff) * inv + blue * alphaA >> 8) & 0xff);
                        fraction += slope;
                        if(fraction > 65535)
                        {
                            fraction &= 0xffff;
                            index0 += rowStep;
                            index1 += rowStep;
                        }
                        x++;
                        index0++;
                        index1++;
                    } while(x <= endX);
                } else
                {
                    if(dy < 0L)
                    {
                        int swap = x0;
                        x0 = x1;
                        x1 = swap;
                        swap = y0;
                        y0 = y1;
                        y1 = swap;
                        dx = -dx;
                        dy = -dy;
                    }
                    int startY = y0 >> 16;
                    int y = startY;
                    int endY = y1 >> 16;
                    long fracStart = (y << 16) + 32768 - y0;
                    long fracMid = fracStart + 32768L;
                    long fracEnd = y1 - (endY << 16);
                    int slope = (int)((dx << 16) / absDy);
                    int xCur = (int)(x0 + (fracStart * slope >> 16));
                    int colA;
                    int colB;
                    int xStep;
                    int fraction;
                    if(dx < 0L)
                    {
                        slope = -slope;
                        colA = xCur + 32768 >> 16;
                        colB = colA - 1;
                        xStep = -1;
                        fraction = (colA << 16) + 32768 - xCur;
                    } else
                    {
                        colB = xCur + 32768 >> 16;
                        colA = colB - 1;
                        xStep = 1;
                        fraction = xCur - (colA << 16) - 32768;
                    }
                    int index0 = width * y + colA;
                    int index1 = width * y + colB;
                    do
                    {
                        int alphaA;
                        int alphaB;
                        if(y == startY)
                        {
                            alphaA = (int)((fracMid * fraction >> 24) * brightness >> 8);
                            alphaB = (int)(brightness * fracMid >> 16) - alphaA;
                        } else
                        if(y == endY)
                        {
                            alphaA = (int)((fracEnd * fraction >> 24) * brightness >> 8);
                            alphaB = (int)(brightness * fracEnd >> 16) - alphaA;
                        } else
                        {
                            alphaA = (fraction >> 8) * brightness >> 8;
                            alphaB = brightness - alphaA;
                        }
                        int inv = alphaA ^ 0xff;
                        int invB = alphaB ^ 0xff;
                        int pixelA = pixels[index0];
                        pixels[index0] = (((pixelA & 0xff0000) * invB + red * alphaB >> 8) & 0xff0000) | (((pixelA & 0xff00) * invB + green * alphaB >> 8) & 0xff00) | (((pixelA & 0xff) * invB + blue * alphaB >> 8) & 0xff);
                        int pixelB = pixels[index1];
                        pixels[index1] = (((pixelB & 0xff0000) * inv + red * alphaA >> 8) & 0xff0000) | (((pixelB & 0xff00) * inv + green * alphaA >> 8) & 0xff00) | (((pixelB & 0xff) * inv + blue * alphaA >> 8) & 0xff);
                        fraction += slope;
                        if(fraction > 65535)
                        {
                            fraction &= 0xffff;
                            index0 += xStep;
                            index1 += xStep;
                        }
                        y++;
                        index0 += width;
                        index1 += width;
                    } while(y <= endY);
                }
            }
        }
        catch(Exception e) { }
    }

    /**
     * Fills each strand node's rest position. ring selects a polar angle, segment an azimuth and
     * layer a distance from the centre.
     */
    private void initNodes(float radius)
    {
        // azimuthStep spreads the gridWidth segments evenly over the trig table's index range.
        float azimuthStep = (float)Matrix3.tableSize / gridWidth;
        float layerStep = radius / gridDepth;
        // layerScale is radius * sin((layer + 1) * π / (2 * gridDepth)), so the outermost layer
        // sits exactly at radius and inner layers crowd toward it.
        float layerAngleStep = (float)(Math.PI / 2 / gridDepth);
        for(int ring = 0; ring < gridWidth; ring++)
        {
            for(int segment = 0; segment < gridWidth; segment++)
            {
                for(int layer = 0; layer < gridDepth; layer++)
                {
                    int index = layer * nodesPerLayer + (ring * gridWidth + segment);
                    int azimuth = (int)(azimuthStep * segment);
                    float layerScale = (float)(radius * Math.sin((layer + 1) * layerAngleStep));
                    // The polar index (ring + 1) * halfTableSize / (gridWidth + 1) stays strictly
                    // between 0 and halfTableSize, so no ring lands on either end of that range.
                    nodes[index].originX = Matrix3.cosTable[azimuth] * Matrix3.sinTable[((ring + 1) * Matrix3.halfTableSize) / (gridWidth + 1)] * layerScale;
                    nodes[index].originY = Matrix3.sinTable[azimuth] * Matrix3.sinTable[((ring + 1) * Matrix3.halfTableSize) / (gridWidth + 1)] * layerScale;
                    nodes[index].originZ = Matrix3.sinTable[900 + ((ring + 1) * Matrix3.halfTableSize) / (gridWidth + 1)] * layerScale;
                }
            }
        }

        // Links the strands. Nodes in the first layer take the root as parent, and every later
        // node takes the node one layer inward on the same strand. Example: gridWidth 3 and
        // gridDepth 2 give 19 slots; node 12 hangs from node 3, which hangs from root 18.
        for(int i = 0; i < nodeCount; i++)
        {
            nodes[i].resetToOrigin();
            if(i < nodesPerLayer)
                nodes[i].setParent(nodes[nodeCount]);
            else
                nodes[i].setParent(nodes[i - nodesPerLayer]);
        }

        // The root is made its own parent.
        nodes[nodeCount].setParent(nodes[nodeCount]);
    }

    void startRendering()
    {
        centerPoint = (width + defaultHeight) / 2;
        String guard = "";
        try
        {
            while(true)
            {
                switch(guard.length())
                {
                case 0:
                case 1:
                    break;
                default:
                    continue;
                }
                break;
            }
        }
        catch(Exception e)
        {
            String message = "Hi Lamers";
        }
        transform = new Matrix3();
        deltaTransform = new Matrix3();
        // The trig tables must be built before initNodes and transform.rot read them.
        Matrix3.initTrigTables();
        // Integer.parseInt throws NumberFormatException if the parameter is absent or not a whole
        // number, which aborts start-up before any arrays exist.
        sizeParam = Integer.parseInt(getParameter("size"));
        gridWidth = Integer.parseInt(getParameter(""));
        gridDepth = Integer.parseInt(getParameter(""));
        String guard2 = "";
        try
        {
            while(true)
            {
                switch(guard2.length())
                {
                case 0:
                case 1:
                    break;
                default:
                    continue;
                }
                break;
            }
        }
        catch(Exception e)
        {
            String message = "Hi Lamers";
        }
        // The counts must be set before the arrays below are sized. The extra node slot is the
        // root.
        nodesPerLayer = gridWidth * gridWidth;
        nodeCount = nodesPerLayer * gridDepth;
        nodes = new Particle[nodeCount + 1];
        for(int i = 0; i <= nodeCount; i++)
            nodes[i] = new Particle(0.0F, 0.0F, 0.0F);

        colorRamp = new int[gridDepth];
        brightnessRamp = new int[gridDepth];
        // Both ramps must be filled before the first frame indexes them by layer.
        fillBrightnessRamp(brightnessStart, brightnessEnd);
        initNodes(sizeParam);
        String guard3 = "";
        try
        {
            while(true)
            {
                switch(guard3.length())
                {
                case 0:
                case 1:
                    break;
                default:
                    continue;
                }
                break;
            }
        }
        catch(Exception e)
        {
            String message = "Hi Lamers";
        }
        // Each axis gets a random 0..9 table steps, composed into transform before the first
        // frame.
        initialRotationX = randomInt(10);
        initialRotationY = randomInt(10);
        initialRotationZ = randomInt(10);
        transform.rot(initialRotationX, initialRotationY, initialRotationZ);
        // The flags are set last, once every array, matrix and ramp exists.
        paused = false;
        ready = true;
    }

    /**
     * Handles key presses. It is synchronized, and it always returns true.
     */
    public synchronized boolean keyDown(Event event, int key)
    {
        switch(event.key)
        {
        // Arrow keys compose a rotation of 2 table steps into transform. Because transform is
        // applied on every frame, each press changes how fast the shape spins. DOWN and LEFT pass
        // tableSize - 2 where UP and RIGHT pass 2.
        case Event.UP:
            deltaTransform.rot(2, 0, 0);
            transform.multiply(deltaTransform);
            break;

        case Event.DOWN:
            deltaTransform.rot(Matrix3.tableSize - 2, 0, 0);
            transform.multiply(deltaTransform);
            break;

        case Event.LEFT:
            deltaTransform.rot(0, Matrix3.tableSize - 2, 0);
            transform.multiply(deltaTransform);
            break;

        case Event.RIGHT:
            deltaTransform.rot(0, 2, 0);
            transform.multiply(deltaTransform);
            break;

        case 'b':
            useBlur = !useBlur;
            break;

        // Each change rebuilds the whole ramp, and clamping keeps brightnessStart within 0..255.
        case '+':
            brightnessStart = clampInt(brightnessStart + 5, 0, 255);
            fillBrightnessRamp(brightnessStart, brightnessEnd);
            break;

        case '-':
            brightnessStart = clampInt(brightnessStart - 5, 0, 255);
            fillBrightnessRamp(brightnessStart, brightnessEnd);
            break;

        // Keys without a handler are printed to standard output.
        default:
            System.out.println(event.key + " " + event);
            break;
        }
        return true;
    }

    public boolean mouseEnter(Event event, int x, int y)
    {
        // Shows the status text and switches to the hand cursor.
        showStatus(decodeString(""));
        String guard = "";
        try
        {
            while(true)
            {
                switch(guard.length())
                {
                case 0:
                case 1:
                    break;
                default:
                    continue;
                }
                break;
            }
        }
        catch(Exception e)
        {
            String message = "Hi Lamers";
        }
        setCursor(new Cursor(Cursor.HAND_CURSOR));
        return true;
    }

    /**
     * Zeroing the offset lets the root spring back toward the centre once the pointer leaves.
     */
    public boolean mouseExit(Event event, int x, int y)
    {
        setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        pointerOffsetX = 0;
        pointerOffsetY = 0;
        return true;
    }

    /**
     * Maps the pointer from default-size coordinates to the current size. Example: with width
     * twice defaultWidth and x 100 pixels right of halfDefaultWidth, pointerOffsetX is 200.
     */
    public boolean mouseMove(Event event, int x, int y)
    {
        float scaleX = (float)width / defaultWidth;
        float scaleY = (float)height / defaultHeight;
        pointerOffsetX = (int)((x - halfDefaultWidth) * scaleX);
        pointerOffsetY = (int)((y - halfDefaultHeight) * scaleY);
        return true;
    }

    private void moveAndDrawStrands(Matrix3 matrix)
    {
        // The root moves by last frame's velocity before the velocity is updated, so the spring
        // acts with a one-frame lag. Example: at rest at 0 with the pointer offset at 100, the
        // velocity becomes 0.88 * 0 + 100 * 0.02 = 2, and the root moves 2 on the next frame.
        Particle particle = nodes[nodeCount];
        particle.posX += velocityX;
        particle.posY += velocityY;
        velocityX = velocityX * 0.88F + (pointerOffsetX - particle.posX) * 0.02F;
        velocityY = velocityY * 0.88F + (pointerOffsetY - particle.posY) * 0.02F;
        // Clamping each component to ±5 caps how far the root can jump in a single frame.
        float limit = 5F;
        if(velocityX > limit)
            velocityX = limit;
        else
        if(velocityX < -limit)
            velocityX = -limit;
        if(velocityY > limit)
            velocityY = limit;
        else
        if(velocityY < -limit)
            velocityY = -limit;
        // Perspective divide: at z 0 the scale is 1, and at z 200 it is 0.5.
        float scale = 1.0F / (particle.posZ * 0.005F + 1.0F);
        // Screen positions are stored in 16.16 fixed point to match drawAntialiasedLine's inputs.
        // The root must be projected before any first-layer node draws its segment to it.
        particle.screenX = (int)((particle.posX * scale + halfWidth) * 65536F);
        particle.screenY = (int)((particle.posY * scale + halfHeight) * 65536F);
        int strand = 0;

        // Strands are the outer loop and layers the inner one. Each node's parent, the previous
        // layer of the same strand, has therefore already been updated and projected this frame
        // when the segment is drawn.
        while (strand < nodesPerLayer){
            for(int layer = 0; layer < gridDepth; layer++)
            {
                int index = layer * nodesPerLayer + strand;
                Particle node = nodes[index];
                // The node's own pass runs constrainToParent, then projects it and draws its
                // segment.
                node.constrainToParent();
                float nodeScale = 1.0F / (node.posZ * 0.005F + 1.0F);
                node.screenX = (int)((node.posX * nodeScale + halfWidth) * 65536F);
                node.screenY = (int)((node.posY * nodeScale + halfHeight) * 65536F);
                drawAntialiasedLine(node.screenX, node.screenY, node.parent.screenX, node.parent.screenY, colorRamp[layer], brightnessRamp[layer]);
                // The old components are copied first because each new component reads all three
                // of them.
                float oldX = node.originX;
                float oldY = node.originY;
                float oldZ = node.originZ;
                // Rotates the rest position in place by the transform's transpose. The rotation
                // therefore accumulates on every frame.
                node.originX = matrix.m00 * oldX + matrix.m10 * oldY + matrix.m20 * oldZ;
                node.originY = matrix.m01 * oldX + matrix.m11 * oldY + matrix.m21 * oldZ;
                node.originZ = matrix.m02 * oldX + matrix.m12 * oldY + matrix.m22 * oldZ;
                node.updateOffset();
            }
            strand++;
        }
    }

    private static float randomScaled(float range)
    {
        return random.nextFloat() * range;
    }

    /**
     * nextFloat is below 1, so the result lies in 0..bound-1; for example, randomInt(10) gives
     * 0..9.
     */
    private static int randomInt(int bound)
    {
        return (int)(random.nextFloat() * bound);
    }

    private static float randomSigned(float range)
    {
        return (random.nextFloat() * 2.0F - 1.0F) * range;
    }

    /**
     * The shared generator must exist before any static random helper is called.
     */
    static
    {
        random = new Random();
    }
}
