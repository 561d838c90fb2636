/*
 * Holds one run-length encoded, palette-indexed image and draws it scaled, plain or mirrored left
 * to right, into the shared Renderer pixel and depth buffers. The constructor decodes the header
 * and runs from a stream, then reads a palette from the same stream when asked. After loading,
 * indices and values are parallel arrays of colour index and run length that cover the image row
 * after row as one sequence, with colour 0 transparent. Both paint methods map each screen pixel
 * to a 16.16 fixed-point source offset, walk the runs forward only, and write a pixel only where
 * the depth test passes.
 */
package unnamed;

import java.io.DataInputStream;

public final class Sprite
{

    public int width;

    public int height;

    /**
     * Width divided by height in 16.16 fixed point, set in loadData; a 32 by 16 sprite gives
     * 0x20000.
     */
    public int aspect;

    /**
     * Anchor point in source pixels; the paint methods place it at (x, y) after scaling it to the
     * draw size.
     */
    public short originX;

    public short originY;

    /**
     * After loading, the colour index of each run; 0 is transparent and negative bytes stand for
     * palette slots 128 to 255.
     */
    public byte[] indices;

    /**
     * After loading, the length of each run in source pixels, one entry per entry of indices.
     */
    public byte[] values;

    public Palette palette;

    /**
     * Scratch table shared by every sprite and refilled by each paint call with the source row of
     * each destination row; its length caps the drawn height.
     */
    public static int[] rowOffsets = new int[106];

    /**
     * The palette follows the pixel data in the stream; without it, palette must be assigned
     * before painting, since both paint methods call applyShade on it.
     */
    public Sprite(DataInputStream stream, boolean hasPalette) throws Exception
    {
        this.loadData(stream);

        if (hasPalette)
        {
            this.palette = new Palette(stream);
        }
    }

    /**
     * Stream order is origin x, origin y, width and height as shorts, the run-bits byte, then the
     * run count and stored-length count; any exception ends loading quietly and leaves the fields
     * set so far.
     */
    private void loadData(DataInputStream stream)
    {
        try
        {
            this.originX = stream.readShort();
            this.originY = stream.readShort();
            this.width = stream.readShort();
            this.height = stream.readShort();
            this.aspect = (this.width << 16) / this.height;
            byte runBits = stream.readByte();
            // The header byte splits each entry: the top runBits bits hold an inline run length
            // and the low 8 - runBits bits hold the colour index. With runBits 3, shift is 5,
            // lowMask is 0x1F and highMask is 0xE0.
            int shift = 8 - runBits;
            int lowMask = (1 << shift) - 1;
            int highMask = ((1 << runBits) - 1) << shift;
            // levels is 2 to the power runBits, used to turn a sign-extended inline length back
            // into its unsigned value.
            int levels = 1 << runBits;
            short indexCount = stream.readShort();
            short valueCount = stream.readShort();
            this.indices = new byte[indexCount];
            // values is sized for every run, not only the stored lengths, so the loop below can
            // widen it in place.
            this.values = new byte[indexCount];

            // read may return fewer bytes than asked, so it repeats until all indexCount entries
            // are in.
            for (int remaining = (int) indexCount; remaining > 0; remaining -= stream.read(this.indices, indexCount - remaining, remaining))
            {
                ;
            }

            // The stored lengths land at the tail of values, from offset indexCount - valueCount
            // on; 10 runs with 4 stored lengths fill slots 6 to 9.
            int remaining = valueCount;

            while (remaining > 0)
            {
                remaining -= stream.read(this.values, indexCount - remaining, remaining);
            }

            // Reads start at the tail and advance only for stored lengths, so when the number of
            // inline entries equals indexCount - valueCount, valuePos never falls behind k and no
            // unread length is overwritten.
            int valuePos = indexCount - valueCount;

            // Entries with bits in highMask carry their run length inline; the others take it from the stored run table
            for (int k = 0; k < indexCount; ++k)
            {
                byte index;
                byte value;

                if (((index = this.indices[k]) & highMask) != 0)
                {
                    // With runBits 3, entry 0x45 gives length 2 and colour 5; entry 0xE3 is the
                    // byte -29, whose arithmetic shift gives -1, which levels turns into 7, with
                    // colour 3.
                    if ((value = (byte)(index >> shift)) < 0)
                    {
                        value = (byte)(levels + value);
                    }

                    index = (byte)(index & lowMask);
                }
                else
                {
                    value = this.values[valuePos++];
                }

                this.indices[k] = index;
                this.values[k] = value;
            }

            return;
        }
        catch (Exception e)
        {
            return;
        }
    }

    /**
     * Draws the sprite scaled to width by height screen pixels around its scaled origin, writing a
     * pixel only where the depth buffer holds a value at least depth; shadeValue and alphaValue go
     * to the palette first.
     */
    public final void paint(Renderer renderer, int destOffset, int x, int y, int width, int height, int depth, int shadeValue, int alphaValue)
    {
        int[] frameBuffer = Renderer.pixels;
        byte[] depthBuffer = Renderer.depth;
        int imgWidth = Renderer.columns;
        byte byteDepth = (byte) depth;

        // The shared row table holds 106 entries, so at most 105 destination rows are drawn.
        if (height >= rowOffsets.length)
        {
            height = rowOffsets.length - 1;
        }

        // The origin is scaled to the draw size: originX 10 on a 20-wide sprite drawn 40 wide puts
        // the left edge at x - 20.
        int destXScaled = x - this.originX * width / this.width;
        int destYScaled = y - this.originY * height / this.height;
        int clipXStart = destXScaled - destOffset * Renderer.columns;
        // clipYStart rows are skipped at the top and drawing stops before clipYEnd, so clipY1 acts
        // as an exclusive bound.
        int clipYStart = destYScaled >= renderer.clipY0 ? 0 : renderer.clipY0 - destYScaled;
        int clipYEnd = destYScaled < renderer.clipY1 - height ? height : renderer.clipY1 - destYScaled;

        if (clipYEnd - clipYStart <= 0)
        {
            return;
        }
        else
        {
            int clipXStartPx = clipXStart >= renderer.clipX0 ? 0 : renderer.clipX0 - clipXStart;
            // clipX1 is treated as the last drawable column, hence the + 1, unlike clipY1.
            int clipXEndPx = clipXStart <= renderer.clipX1 - width ? width : renderer.clipX1 - clipXStart + 1;

            if (clipXEndPx - clipXStartPx <= 0)
            {
                return;
            }
            else
            {
                // Source pixels per screen pixel in 16.16: 20 source columns drawn 40 wide give
                // 0x8000, half a source pixel per step.
                int stepX = (this.width << 16) / width;
                int stepY = (this.height << 16) / height;
                int fp = 0;
                int[] srcRowOffsets = rowOffsets;

                // rowOffsets[i] is floor(i * stepY), the source row for destination row i; 20 rows
                // drawn 40 high give 0, 0, 1, 1, 2 and so on.
                for (int i = 0; i < height; ++i)
                {
                    srcRowOffsets[i] = fp >> 16;
                    fp += stepY;
                }

                int runIndex = 0;
                // rowEndFP is the fixed-point offset where the current run ends, and runIndex
                // points one past that run.
                int rowEndFP = (this.values)[runIndex++] << 16;

                byte colorIndex = 0;
                int color = 0;

                // applyShade runs before activePalette is read, so the colours reflect this call's
                // shade and alpha.
                this.palette.applyShade(shadeValue, alphaValue);

                int[] activePalette = this.palette.activePalette;
                int skip;
                int dstPos;
                int nextPos;
                int sourcePos;

                // When shrinking or at 1:1, each destination row has its own source row and is
                // drawn alone; when enlarging, the branch below groups repeated rows.
                if (stepY >= 65536)
                {
                    for (int destY = clipYStart; destY < clipYEnd; ++destY)
                    {
                        nextPos = clipXStartPx;
                        // dstPos starts one before the first visible pixel because it is
                        // incremented before each write.
                        dstPos = clipXStart + clipXStartPx + (destYScaled + destY) * imgWidth - 1;
                        // Offsets count pixels across the whole image, row times width plus
                        // column, shifted left by 16; this stays in int range while width * height
                        // is below 32768.
                        sourcePos = (srcRowOffsets[destY] * this.width << 16) + clipXStartPx * stepX;

                        // Runs are consumed forward only; this catch-up passes runs that ended in
                        // skipped rows, in left-clipped columns or after a row cut off at the
                        // right clip, which works because rows are visited top to bottom.
                        while (sourcePos >= rowEndFP)
                        {
                            rowEndFP += (this.values)[runIndex++] << 16;
                        }

                        // The run just passed over is the one that contains sourcePos, so its
                        // colour is the current one.
                        colorIndex = (this.indices)[runIndex - 1];

                        while (nextPos < clipXEndPx)
                        {
                            if (sourcePos >= rowEndFP)
                            {
                                rowEndFP += (this.values)[runIndex] << 16;
                                colorIndex = (this.indices)[runIndex++];
                            }

                            if (colorIndex == 0)
                            {
                                // A transparent run is jumped in one step to the first screen
                                // pixel at or past its end: with 2.75 source pixels left and stepX
                                // 0x8000, 5 + 1 = 6 pixels, moving 3 source pixels.
                                skip = (rowEndFP - sourcePos) / stepX + 1;
                                nextPos += skip;
                                dstPos += skip;
                                sourcePos += skip * stepX;
                            }
                            else
                            {
                                // Byte indices are signed, so negative ones add 256 to reach
                                // palette slots 128 to 255.
                                color = colorIndex < 0 ? activePalette[colorIndex + 256] : activePalette[colorIndex];
                            }

                            while (sourcePos < rowEndFP)
                            {
                                skip = 1;

                                // Reaching the right clip ends the row; the outer loop also stops,
                                // because nextPos is now past clipXEndPx.
                                if (nextPos++ >= clipXEndPx)
                                {
                                    break;
                                }

                                dstPos += skip;

                                // Smaller depth values are in front: a pixel is written only if
                                // the stored depth is not less, and equal depth overwrites.
                                if (depthBuffer[dstPos] >= depth)
                                {
                                    frameBuffer[dstPos] = color;
                                    depthBuffer[dstPos] = byteDepth;
                                }

                                sourcePos += stepX;
                            }
                        }
                    }
                }
                else
                {
                    int srcY = clipYStart;

                    while (srcY < clipYEnd)
                    {
                        dstPos = clipXStart + clipXStartPx + (destYScaled + srcY) * imgWidth - 1;
                        sourcePos = (srcRowOffsets[srcY] * this.width << 16) + clipXStartPx * stepX;
                        int sourceRow = srcRowOffsets[srcY++];
                        int rowCount = 1;

                        // Destination rows that map to the same source row are drawn in one pass
                        for (; srcY < clipYEnd && srcRowOffsets[srcY] == sourceRow; ++srcY)
                        {
                            ++rowCount;
                        }

                        while (sourcePos >= rowEndFP)
                        {
                            rowEndFP += (this.values)[runIndex++] << 16;
                        }

                        colorIndex = (this.indices)[runIndex - 1];
                        nextPos = clipXStartPx;

                        // Groups of one, two and more rows use separate loops; the first two avoid
                        // the inner row loop.
                        if (rowCount == 1)
                        {
                            while (nextPos < clipXEndPx)
                            {
                                if (sourcePos >= rowEndFP)
                                {
                                    rowEndFP += (this.values)[runIndex] << 16;
                                    colorIndex = (this.indices)[runIndex++];
                                }

                                if (colorIndex == 0)
                                {
                                    skip = (rowEndFP - sourcePos) / stepX + 1;
                                    nextPos += skip;
                                    dstPos += skip;
                                    sourcePos += skip * stepX;
                                }

                                // The colour is looked up even for index 0, but after a
                                // transparent jump sourcePos is already past the run end, so
                                // nothing is written with it.
                                color = colorIndex < 0 ? activePalette[colorIndex + 256] : activePalette[colorIndex];

                                while (sourcePos < rowEndFP)
                                {
                                    if (nextPos++ >= clipXEndPx)
                                    {
                                        break;
                                    }

                                    ++dstPos;

                                    if (depthBuffer[dstPos] >= depth)
                                    {
                                        frameBuffer[dstPos] = color;
                                        depthBuffer[dstPos] = byteDepth;
                                    }

                                    sourcePos += stepX;
                                }
                            }

                            continue;
                        }

                        if (rowCount == 2)
                        {
                            // secondPos follows the same column one buffer row down, so each
                            // source pixel fills both rows.
                            int secondPos = dstPos + imgWidth;

                            while (nextPos < clipXEndPx)
                            {
                                if (sourcePos >= rowEndFP)
                                {
                                    rowEndFP += (this.values)[runIndex] << 16;
                                    colorIndex = (this.indices)[runIndex++];
                                }

                                if (colorIndex == 0)
                                {
                                    skip = (rowEndFP - sourcePos) / stepX + 1;
                                    nextPos += skip;
                                    dstPos += skip;
                                    secondPos += skip;
                                    sourcePos += skip * stepX;
                                }

                                color = colorIndex < 0 ? activePalette[colorIndex + 256] : activePalette[colorIndex];

                                while (sourcePos < rowEndFP)
                                {
                                    if (nextPos++ >= clipXEndPx)
                                    {
                                        break;
                                    }

                                    ++dstPos;

                                    if (depthBuffer[dstPos] >= depth)
                                    {
                                        frameBuffer[dstPos] = color;
                                        depthBuffer[dstPos] = byteDepth;
                                    }

                                    ++secondPos;

                                    if (depthBuffer[secondPos] >= depth)
                                    {
                                        frameBuffer[secondPos] = color;
                                        depthBuffer[secondPos] = byteDepth;
                                    }

                                    sourcePos += stepX;
                                }
                            }

                            continue;
                        }

                        while (nextPos < clipXEndPx)
                        {
                            if (sourcePos >= rowEndFP)
                            {
                                rowEndFP += (this.values)[runIndex] << 16;
                                colorIndex = (this.indices)[runIndex++];
                            }

                            if (colorIndex == 0)
                            {
                                skip = (rowEndFP - sourcePos) / stepX + 1;
                                nextPos += skip;
                                dstPos += skip;
                                sourcePos += skip * stepX;
                            }

                            color = colorIndex < 0 ? activePalette[colorIndex + 256] : activePalette[colorIndex];

                            while (sourcePos < rowEndFP)
                            {
                                if (nextPos++ >= clipXEndPx)
                                {
                                    break;
                                }

                                ++dstPos;
                                int rowPos = dstPos;

                                // Each colour is written straight down rowCount rows, one buffer
                                // width apart, with its own depth test per row.
                                for (int row = rowCount; row > 0; --row)
                                {
                                    if (depthBuffer[rowPos] >= depth)
                                    {
                                        frameBuffer[rowPos] = color;
                                        depthBuffer[rowPos] = byteDepth;
                                    }

                                    rowPos += imgWidth;
                                }

                                sourcePos += stepX;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Works like paint but mirrored left to right: source column c lands on column width - 1 - c
     * of the drawn rectangle, and the anchor is measured from the right edge.
     */
    public final void paintFlipped(Renderer renderer, int destOffset, int x, int y, int width, int height, int depth, int shadeValue, int alphaValue)
    {
        int[] frameBuffer = Renderer.pixels;
        byte[] depthBuffer = Renderer.depth;
        int imgWidth = Renderer.columns;
        byte byteDepth = (byte) depth;

        if (height >= rowOffsets.length)
        {
            height = rowOffsets.length - 1;
        }

        // Mirrored anchor: a scaled origin of 10 on a 40-wide draw puts the left edge at x - 30.
        int xScaled = x - (width - this.originX * width / this.width);
        int yScaled = y - this.originY * height / this.height;
        int destX = xScaled - destOffset * Renderer.columns;
        int startYClip = yScaled >= renderer.clipY0 ? 0 : renderer.clipY0 - yScaled;
        int endYClip = yScaled < renderer.clipY1 - height ? height : renderer.clipY1 - yScaled;

        if (endYClip - startYClip <= 0)
        {
            return;
        }
        else
        {
            // These clip bounds are screen columns counted from the left edge, as in paint; below
            // they are turned into source order.
            int startXClip = destX >= renderer.clipX0 ? 0 : renderer.clipX0 - destX;
            int endXClip = destX <= renderer.clipX1 - width ? width : renderer.clipX1 - destX + 1;
            int clippedWidth = endXClip - startXClip;

            if (clippedWidth <= 0)
            {
                return;
            }
            else
            {
                int stepX = (this.width << 16) / width;
                int stepY = (this.height << 16) / height;
                int fp = 0;
                int[] srcRowOffsets = rowOffsets;

                for (int i = 0; i < height; ++i)
                {
                    srcRowOffsets[i] = fp >> 16;
                    fp += stepY;
                }

                int runIndex = 0;
                int rowEndFP = (this.values)[runIndex++] << 16;

                this.palette.applyShade(shadeValue, alphaValue);

                int[] activePalette = this.palette.activePalette;

                byte colorIndex = 0;

                // Because the image is mirrored, the columns cut by the right clip come first in
                // source order: width 40 with endXClip 30 gives xFlipOffset 10.
                int xFlipOffset = width - endXClip;

                // flipStart equals width - startXClip, the end of the visible columns in source
                // order.
                int flipStart = xFlipOffset + clippedWidth;
                int skip;
                int destPos;
                int sourcePos;

                int nextPos;
                int color;
                if (stepY >= 65536)
                {
                    for (int destY = startYClip; destY < endYClip; ++destY)
                    {
                        nextPos = xFlipOffset;
                        // destPos starts one past the rightmost visible screen column and is
                        // decremented before each write; with the values above, source column 10
                        // lands at destX + 29.
                        destPos = destX + width - xFlipOffset + (yScaled + destY) * imgWidth;
                        sourcePos = (srcRowOffsets[destY] * this.width << 16) + xFlipOffset * stepX;

                        while (sourcePos >= rowEndFP)
                        {
                            rowEndFP += (this.values)[runIndex++] << 16;
                        }

                        colorIndex = (this.indices)[runIndex - 1];

                        while (nextPos < flipStart)
                        {
                            if (sourcePos >= rowEndFP)
                            {
                                rowEndFP += (this.values)[runIndex] << 16;
                                colorIndex = (this.indices)[runIndex++];
                            }

                            if (colorIndex == 0)
                            {
                                skip = (rowEndFP - sourcePos) / stepX + 1;
                                nextPos += skip;
                                // Transparent jumps move the screen position left, matching the
                                // mirrored direction.
                                destPos -= skip;
                                sourcePos += skip * stepX;
                            }

                            color = colorIndex < 0 ? activePalette[colorIndex + 256] : activePalette[colorIndex];

                            while (sourcePos < rowEndFP)
                            {
                                skip = 1;

                                if (nextPos++ >= flipStart)
                                {
                                    break;
                                }

                                --destPos;

                                if (depthBuffer[destPos] >= depth)
                                {
                                    frameBuffer[destPos] = color;
                                    depthBuffer[destPos] = byteDepth;
                                }

                                sourcePos += stepX;
                            }
                        }
                    }
                }
                else
                {
                    int srcY = startYClip;

                    while (srcY < endYClip)
                    {
                        destPos = destX + width - xFlipOffset + (yScaled + srcY) * imgWidth;
                        // sourcePos is taken from the group's first row and serves every row that
                        // repeats it.
                        sourcePos = (srcRowOffsets[srcY] * this.width << 16) + xFlipOffset * stepX;
                        int sourceRow = srcRowOffsets[srcY++];
                        int rowCount = 1;

                        // Destination rows that map to the same source row are drawn in one pass
                        for (; srcY < endYClip && srcRowOffsets[srcY] == sourceRow; ++srcY)
                        {
                            ++rowCount;
                        }

                        while (sourcePos >= rowEndFP)
                        {
                            rowEndFP += (this.values)[runIndex++] << 16;
                        }

                        colorIndex = (this.indices)[runIndex - 1];
                        nextPos = xFlipOffset;

                        if (rowCount == 1)
                        {
                            while (nextPos < flipStart)
                            {
                                if (sourcePos >= rowEndFP)
                                {
                                    rowEndFP += (this.values)[runIndex] << 16;
                                    colorIndex = (this.indices)[runIndex++];
                                }

                                if (colorIndex == 0)
                                {
                                    skip = (rowEndFP - sourcePos) / stepX + 1;
                                    nextPos += skip;
                                    destPos -= skip;
                                    sourcePos += skip * stepX;
                                }

                                color = colorIndex < 0 ? activePalette[colorIndex + 256] : activePalette[colorIndex];

                                while (sourcePos < rowEndFP)
                                {
                                    if (nextPos++ >= flipStart)
                                    {
                                        break;
                                    }

                                    --destPos;

                                    if (depthBuffer[destPos] >= depth)
                                    {
                                        frameBuffer[destPos] = color;
                                        depthBuffer[destPos] = byteDepth;
                                    }

                                    sourcePos += stepX;
                                }
                            }

                            continue;
                        }

                        if (rowCount == 2)
                        {
                            // secondPos starts one row below destPos and moves left with it.
                            int secondPos = destPos + imgWidth;

                            while (nextPos < flipStart)
                            {
                                if (sourcePos >= rowEndFP)
                                {
                                    rowEndFP += (this.values)[runIndex] << 16;
                                    colorIndex = (this.indices)[runIndex++];
                                }

                                if (colorIndex == 0)
                                {
                                    skip = (rowEndFP - sourcePos) / stepX + 1;
                                    nextPos += skip;
                                    destPos -= skip;
                                    secondPos -= skip;
                                    sourcePos += skip * stepX;
                                }

                                color = colorIndex < 0 ? activePalette[colorIndex + 256] : activePalette[colorIndex];

                                while (sourcePos < rowEndFP)
                                {
                                    if (nextPos++ >= flipStart)
                                    {
                                        break;
                                    }

                                    --destPos;

                                    if (depthBuffer[destPos] >= depth)
                                    {
                                        frameBuffer[destPos] = color;
                                        depthBuffer[destPos] = byteDepth;
                                    }

                                    --secondPos;

                                    if (depthBuffer[secondPos] >= depth)
                                    {
                                        frameBuffer[secondPos] = color;
                                        depthBuffer[secondPos] = byteDepth;
                                    }

                                    sourcePos += stepX;
                                }
                            }

                            continue;
                        }

                        while (nextPos < flipStart)
                        {
                            if (sourcePos >= rowEndFP)
                            {
                                rowEndFP += (this.values)[runIndex] << 16;
                                colorIndex = (this.indices)[runIndex++];
                            }

                            if (colorIndex == 0)
                            {
                                skip = (rowEndFP - sourcePos) / stepX + 1;
                                nextPos += skip;
                                destPos -= skip;
                                sourcePos += skip * stepX;
                            }

                            color = colorIndex < 0 ? activePalette[colorIndex + 256] : activePalette[colorIndex];

                            while (sourcePos < rowEndFP)
                            {
                                if (nextPos++ >= flipStart)
                                {
                                    break;
                                }

                                --destPos;
                                int rowPos = destPos;

                                // Each mirrored pixel is copied down rowCount rows, with a depth
                                // test per row.
                                for (int row = rowCount; row > 0; --row)
                                {
                                    if (depthBuffer[rowPos] >= depth)
                                    {
                                        frameBuffer[rowPos] = color;
                                        depthBuffer[rowPos] = byteDepth;
                                    }

                                    rowPos += imgWidth;
                                }

                                sourcePos += stepX;
                            }
                        }
                    }
                }
            }
        }
    }
}
