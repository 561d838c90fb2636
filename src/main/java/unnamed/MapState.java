/*
 * Draws an overview map once per init: the cave tiles around the camera, the checkpoint graph as
 * dotted red and dark lines, and an arrow toward the next checkpoint. It also draws two button
 * frames. The map fills a 118 by 145 area at offset 5,5, centred on map point 59,72. Tiles are
 * written into the shared Renderer.pixels buffer one vertical strip at a time and blitted with
 * per-pixel alpha. Checkpoints are walked recursively, with bit 0x40 of each kind used as a
 * visited mark. drawDirectionArrow restores that bit afterwards, so it must run after each
 * drawEntity walk.
 */
package unnamed;

import application.WagonsMIDlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class MapState extends GameState {

  private CaveGame world = null;
  /**
   * zoomShift is static and shared: it starts at 4, and every MapState constructed lowers it by
   * one.
   */
  private static int zoomShift = 4;
  private static final int[][] palette = {
     	{254, 225, 158, 0},
     {88, 10, 10, 128}
     		
  		};              	
  		
    /**
     * Packs the RGB of palette row 1 into 0xRRGGBB. It is used for pixels outside the map or on
     * empty tiles.
     */
    private static final int fallbackColor = ( palette[ 1 ][ 0 ] << 16 )
     + ( palette[ 1 ][ 1 ] << 8 ) + palette[ 1 ][ 2 ];


  private static int originX, originY;

   private AnimatedSprite menuButtons;

   /**
    * Set by init and cleared by the first paint, so the costly map render happens once per visit
    * to this state.
    */
   private boolean needsRedraw;

   /**
    * A field, so the dash pattern carries on from one line segment to the next.
    */
   private int dotCounter = 0;

   public MapState(String s, StateMachineCanvas canvas) {
    super(s, canvas);
    // This changes the shared static, so with one instance the shift becomes 3 and every world
    // coordinate is divided by 8 after its base shift.
    zoomShift--;
  }

  /**
   * A 256-entry gradient (16 << 4) between the two palette rows. Tile colours index it with an
   * offset of 64.
   */
  private int[] paletteRgb = PixelUtil.interpolateGradient( palette, 16 << 4 );

  public final boolean init(Object obj) {
    world = (CaveGame) obj;

    menuButtons = (AnimatedSprite) ResourceManager.getInstance().getResource("SPRITE_BUTTONS",
                                                                             WagonsMIDlet.immediateResourcesPoolID);

    needsRedraw = true;

    return true;
  }

  public final void unload() {
    menuButtons = null;
    world = null;

     // wait until the fire key is released
     while ((((GameCanvas) manager).getKeyStates() & GameCanvas.FIRE_PRESSED) != 0) {
      ;
    }
  }

  private static int min(int i, int j) {
    if (i > j) {
      return j;
    }
    return i;
  }

  /**
   * Bresenham line walk: steep lines are transposed so x always steps by one, and the endpoints
   * are swapped so x increases. The end pixel itself is not drawn. Each step draws a 2 by 2 dot.
   * The dot counter gives 5 dark dots (0 to 4) and then 6 red dots (5 to 10), after which it
   * resets to 0.
   */
  private void drawLine(Graphics g, int x1, int y1, int x2, int y2) {
    boolean steep = Math.abs(y2 - y1) > Math.abs(x2 - x1);

    int swap;
    if (steep) {
      swap = x1;
      x1 = y1;
      y1 = swap;
      swap = x2;
      x2 = y2;
      y2 = swap;
    }

    if (x1 > x2) {
      swap = x1;
      x1 = x2;
      x2 = swap;
      swap = y1;
      y1 = y2;
      y2 = swap;
    }
    int dx = x2 - x1;
    int dy = Math.abs(y2 - y1);
    int error = 0;
    int y = y1;
    int yStep = y1 >= y2 ? -1 : 1;

    if (steep) {
      for (int x = x1; x < x2; x++) {
        // In the steep branch x and y are transposed, so this clip applies the same 5..123
        // horizontal and 5..150 vertical limits as the other branch.
        if (y <= 123 && y >= 5 && x <= 150 && x >= 5) {
          if (dotCounter < 5) {
            g.setColor(0x121212);
            dotCounter++;
          } else {
            g.setColor(0xff0000);
            dotCounter++;
            if (dotCounter > 10)
              dotCounter = 0;
          }
          g.fillArc( y - 1, x - 1, 2, 2, 0, 360);
        }

        error += dy;
        if (2 * error >= dx) {
          y += yStep;
          error -= dx;
        }
      }

      return;
    }

    for (int x = x1; x < x2; x++) {
      if (x <= 123 && x >= 5 && y <= 150 && y >= 5) {
        if (dotCounter < 5) {
          g.setColor(0x121212);
          dotCounter++;
        } else {
          g.setColor(0xff0000);
          dotCounter++;
          if (dotCounter > 10)
            dotCounter = 0;
        }
        g.fillArc(x - 1, y - 1, 2, 2, 0, 360);
      }

      error += dy;
      if (2 * error >= dx) {
        y += yStep;
        error -= dx;
      }
    }

  }

  /**
   * Maps checkpoint objIndex to map coordinates and draws a line from it to the caller's point
   * x,y. Both ends are mirrored inside the area (118 - x, 145 - y). It then recurses into the
   * linked checkpoints, whose indexes are obj.x and obj.y, where a negative index means no link.
   */
  private void drawEntity(Graphics g, int objIndex, int x, int y) {
    ObjectData obj = world.checkpoints[objIndex];
    int objX = obj.position.x >> 10 >> zoomShift;
    objX = ( objX - originX ) + 59;

    int objY = obj.position.y >> 10 >> zoomShift;
    objY = ( objY - originY ) + 72;

    // The line is drawn before the visited check, so an edge into an already visited checkpoint is
    // still drawn, but the walk does not continue through it.
    drawLine(g, ( 118 - objX ) + 5, ( 145 - objY ) + 5, ( 118 - x ) + 5, ( 145 - y ) + 5);

    // kind is the checkpoint's kind with the visited bit restored to its unvisited state, so the
    // comparisons below see the base value.
    int kind;

    // bit 0x40 marks an entity already visited in this pass
    if( world.checkpoints[ objIndex ].kind >= 0 )
    {
       if( ( world.checkpoints[ objIndex ].kind & 0x40 ) != 0 )
          return;

       world.checkpoints[ objIndex ].kind |= 0x40;
       kind = obj.kind & ( ~0x40 );
    }
    else
    {
       // For a negative kind the mark works the other way round: bit 0x40 set means unvisited and
       // clear means visited.
       if( ( world.checkpoints[ objIndex ].kind & 0x40 ) == 0 )
          return;

       world.checkpoints[ objIndex ].kind ^= 0x40;
       kind = obj.kind | 0x40;
    }

    // Checkpoints owned by an AlertTrigger follow only one link, x if present and otherwise y.
    if( obj.owner instanceof AlertTrigger )
    {
       if( obj.x >= 0 )
       {
          drawEntity( g, obj.x, objX, objY );
        return;
       }
       else if( obj.y >= 0 )
       {
          drawEntity( g, obj.y, objX, objY );
        return;
       }
    }


      // The x link is skipped for kinds 2 and 4, and for kind -2 when a y link exists. The y link
      // is skipped for kinds 3, 5 and 6, and for kind -3 when an x link exists.
      if( obj.x >= 0 &&
          kind != 2 && kind != 4 &&
            !( kind == -2 && obj.y >= 0 ) )
      {
         drawEntity( g, obj.x, objX, objY );
      }

      if( obj.y >= 0 &&
        kind != 3 && kind != 5 && kind != 6 &&
          !( kind == -3 && obj.x >= 0 ) )
      {
         drawEntity( g, obj.y, objX, objY );
      }
  }

  private void drawDirectionArrow(Graphics g) {
    // The arrow sits at the map centre, 59,72 (half of 118 and 145), held in fixed point.
    int destX = ( 118 << (FixedPoint.SHIFT - 1) );
    int destY = ( 145 << (FixedPoint.SHIFT - 1) );

    int direction;
    int directionX, directionY;
    // Past the halfway point of the spline (half of one in fixed point), the arrow aims at the
    // head checkpoint; before that it aims at the front checkpoint.
    if (world.splinePosition > 1 << (FixedPoint.SHIFT - 1))
      directionX = world.headCheckpoint.position.x >> 2;
    else
      directionX = world.frontCheckpoint.position.x >> 2;

    if (world.splinePosition > 1 << (FixedPoint.SHIFT - 1))
      directionY = world.headCheckpoint.position.y >> 2;
    else
      directionY = world.frontCheckpoint.position.y >> 2;

    directionX >>= 1;
    directionY >>= 1;

    directionX >>= zoomShift;
    directionX -= originX << (FixedPoint.SHIFT );
    directionX += destX;

    directionY >>= zoomShift;
    directionY -= originY << (FixedPoint.SHIFT );
    directionY += destY;


    direction = MathUtil.atan2(destY - directionY,
                                             destX - directionX);

    // The angle is mirrored to match the flipped map drawn by drawEntity and drawMap.
    direction = 360 - direction;

    int x1, y1, x2, y2, x3, y3;

    // The tip lies 8 pixels from the centre along the direction. The two base corners lie 4 pixels
    // along the direction turned by 90 and by 270 degrees, both negated.
    x1 = destX + (((MathUtil.cos(direction) * (8 << (FixedPoint.SHIFT ))) >>
                   FixedPoint.SHIFT));
    y1 = destY + ((MathUtil.sin(direction) * (8 << (FixedPoint.SHIFT))) >>
                  FixedPoint.SHIFT);

    direction += 90;

    // Keeps the angle within 0..360 for the sin and cos lookups.
    if (direction > 360)
      direction -= 360;

    x2 = destX + (-((MathUtil.cos(direction) *
                    (4 << (FixedPoint.SHIFT))) >>
                  (FixedPoint.SHIFT)));
    y2 = destY +
        (-(MathUtil.sin(direction) *
           (4 << (FixedPoint.SHIFT)) >> FixedPoint.SHIFT));

    direction += 180;

    if (direction > 360)
      direction -= 360;

    x3 = destX + (-((MathUtil.cos(direction) *
                    (4 << (FixedPoint.SHIFT))) >>
                  (FixedPoint.SHIFT)));
    y3 = destY +
        (-(MathUtil.sin(direction) *
           (4 << (FixedPoint.SHIFT)) >> FixedPoint.SHIFT));

    g.fillTriangle( (x1 >> FixedPoint.SHIFT) + 5, (y1 >> FixedPoint.SHIFT) + 5,
        (x2 >> FixedPoint.SHIFT) + 5, (y2 >> FixedPoint.SHIFT) + 5,
        (x3 >> FixedPoint.SHIFT) + 5, (y3 >> FixedPoint.SHIFT) + 5);


     // Resets bit 0x40 on every checkpoint, clear for kinds of 0 and up and set for negative
     // kinds, so that every checkpoint counts as unvisited for the next pass.
     for( int i = 0; i < world.checkpointCount; i++ )
     {
        if( world.checkpoints[ i ].kind >= 0 )
        {
            world.checkpoints[ i ].kind &= ~0x40;
        }
        else
        {
            world.checkpoints[ i ].kind |= 0x40;
        }
     }
  }

  private void drawMap(Graphics g) {
    TileData tile;

    int alpha;

    int x, y, i;
    // Renderer.pixels holds a strip Renderer.columns pixels wide and 145 rows tall. The 118-pixel
    // width is filled in y strips, and i is how far the last strip overshoots. For example, with
    // 40 columns, y = 3 and i = 120 - 118 = 2.
    int[] pixels = Renderer.pixels;

    x = Renderer.columns;

    y = ( ( 118 / Renderer.columns ) + 1 );
    i = y * x - 118;

    int j, k;
    int inTileOffset;
    int color;
    // j is the upper bound for an in-tile offset before the tile's table is read.
    j = CaveMap.mapWidth * CaveMap.cellCount;
    // the map is drawn in vertical strips of Renderer.columns pixels
    for (int vindex = 0; vindex < y; vindex++) {
      for( int row = 0; row < 145; row++ )
      {
         // fade out near the top and bottom edges
         alpha = ( row < 25 ? 255 * row / 25 :
            row > 120 ? 255 * ( 145 - row ) / 25 : 255 );

         for( k = vindex * x; k < ( vindex + 1 ) * x && k < 118; k++ )
         {
            // The final alpha is the smaller of the row fade and a matching 25-pixel column fade.
            // For example, column k = 100 gives 255 * 18 / 25 = 183.
            color = ( k < 25 ?
              min( alpha, 255 * k / 25 ) :
              k > 93 ? min( alpha, 255 * ( 118 - k ) / 25 ) : alpha );
         // The strip is filled mirrored in both axes: the column is reversed within its strip and
         // the row is counted from the bottom.
         int index = (vindex + 1) * x - k - 1 + ( 145 - row - 1) * Renderer.columns;

         pixels[ index ] = 0x00000000;

         // World coordinates are the camera position (shifted by 11) minus this pixel's offset
         // from centre 59,72, scaled up by zoomShift.
         int worldX = (world.cameraPos.x >> 11) -
            ( ( (59 - k)) << zoomShift ) ;
         int worldY = (world.cameraPos.y >> 11) -
            ( ( (72 - row)) << zoomShift ) ;

         int tileX = worldX / CaveMap.tileSize;
         int tileY = worldY / CaveMap.tileSize;
         int tileIndex = tileX + tileY * CaveMap.mapWidth;

         if( tileY < CaveMap.mapRows && tileY >= 0 && tileX >= 0 && tileX < CaveMap.mapWidth &&
            tileIndex >= 0 && tileIndex < CaveMap.caveTiles.length )
         {
               tile = CaveMap.caveTiles[ tileIndex ];

            inTileOffset = ( worldX % CaveMap.tileSize ) + ( worldY % CaveMap.tileSize ) * CaveMap.tileSize;

               if( tile != null && inTileOffset < j && inTileOffset >= 0 &&
               tile.colorIndices != null )
            {
            // The shared table maps the in-tile offset to an index into this tile's colorIndices,
            // and that index picks a colour from the gradient.
            short v = CaveMap.tileIndexTable[ tile.tableIndex ][ inTileOffset ];
              pixels[ index ] &= 0x00FFFFFF;
              if( pixels[ index ] <= 0x01 )
              {
                  pixels[ index ] = paletteRgb[ tile.colorIndices[ v ] + 64 ];
              }
            }
            else
            {
               pixels[ index ] = fallbackColor;
            }

         }
         else
         {
            pixels[ index ] = fallbackColor;
         }

               pixels[ index ] &= 0x00FFFFFF;
               // The alpha computed above goes into the top byte, and drawPixels is called with
               // its alpha flag set.
               pixels[ index ] |= color << 24;
         }
      }

      // The last strip starts i columns into the buffer so that only the remaining 118 - (y - 1) *
      // x columns are drawn.
      if( vindex == y - 1 )
         PixelUtil.drawPixels( g, pixels, i, x, 5 - ( ( y * x - 118 ) ) + i, 5, x - i, 145, true );
    else
      PixelUtil.drawPixels( g, pixels, 0, x, 5 + ( ( y - vindex - 1 ) * x ) - i, 5, x, 145, true );
  }


    // The origin is the camera in map units (shift by 11, then by zoomShift), and checkpoints are
    // placed relative to it.
    originX = world.cameraPos.x >> 11;
    originX = originX >> zoomShift;

    originY = world.cameraPos.y >> 11;
    originY = originY >> zoomShift;

    ObjectData rv = world.checkpoints[ 0 ];
    // The increment lasts through the whole drawEntity recursion. Shifting by 10 and then by
    // zoomShift + 1 equals shifting by 11 and then by zoomShift, which puts every checkpoint on
    // the origin's scale.
    zoomShift++;
    int ix = rv.position.x >> 10;
    ix = ix >> zoomShift;
    ix -= originX;
    ix += 59;

    int iy = rv.position.y >> 10;
    iy = iy >> zoomShift;
    iy -= originY;
    iy += 72;

    drawEntity(g, 0, ix, iy);
    zoomShift--;

    g.setColor(0xff00);
    drawDirectionArrow(g);

  }



  public final void paint(Graphics g) {
    // Drawn only once per init. An exception in drawMap is printed, and the buttons are still
    // drawn.
    if (needsRedraw) {
      needsRedraw = false;
      
      try {
         drawMap(g);
      } catch (Exception e) {
      e.printStackTrace();
      }
      if (menuButtons != null) {
        menuButtons.drawFrame(g, 1, 158 - menuButtons.frameHeight, 4);
        menuButtons.drawFrame(g, 128 - menuButtons.frameWidth - 1, 158 - menuButtons.frameHeight,
                      0);
      }
    }
  }

  public final void onKeyPressed(int key) {

    if (key == -7) {
      // -7 goes to the main menu with a Boolean true; -6 or -5 goes back to the game.
      manager.changeState("StateMainMenu", new Boolean(true));
      return;
    } else if ((key == -6) ||
               (key == -5)) {
      manager.changeState("StateGame");
      return;
    }
  }

}
