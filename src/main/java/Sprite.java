/**
 * Holds one actor's type, animation and movement state and moves it along one axis at a time
 * toward a target. startMove, its wrappers and wander set direction, target and distance. advance
 * then sets drawX/drawY to the origin moved by distance and clamped at the target, while the
 * origin stays put until settle snaps draw and target back to it. updateAnimOffset combines action
 * and direction into an animation offset, and getBounds builds a box from LevelData tables chosen
 * by mode and kind. defeat, capture and countHit also update GameState and ScriptEngine counters.
 */
public final class Sprite
{
    /**
     * Index into the LevelData tables; -1 after reset.
     */
    public int kind;
    /**
     * Picks the box source in getBounds (0 frame boxes, 1 hit boxes, 2 fixed boxes);
     * updateAnimOffset picks an animation only for mode 1.
     */
    public int mode;
    public boolean isLeader;
    /**
     * 2 and 3 are the moving forms of 0 and 1 (see startMove and settle); 4 is set by capture and
     * 7 by defeat, and startMove refuses to move a sprite in either of those actions.
     */
    public int action;
    public int animFrame;

    /**
     * Start of the current move. drawX/drawY is where advance places the sprite and
     * targetX/targetY is where the move ends.
     */
    public int originX;
    public int originY;

    public int drawX;
    public int drawY;
    public int targetX;
    public int targetY;

    /**
     * 0 left, 1 up, 2 right, 3 down, as chosen by directionTo; -1 after reset. It is added to the
     * action's base animation offset.
     */
    public int direction;
    public int layer;
    public int animOffset;
    /**
     * Pixels that advance moves the sprite from the origin.
     */
    public int distance;
    public int transform;

    public int hits;

    public Sprite()
    {
        reset();
    }

    /**
     * Restores the unset values: -1 for kind, mode, animation and direction fields, and 0 for all
     * positions and hits; the constructor calls it.
     */
    public final void reset()
    {
        kind = -1;
        mode = -1;

        isLeader = false;
        action = 0;
        animOffset = -1;
        animFrame = -1;

        originX = 0;
        originY = 0;

        drawX = 0;
        drawY = 0;

        targetX = 0;
        targetY = 0;

        direction = -1;
        layer = -1;

        distance = -1;
        transform = 0;

        hits = 0;
    }

    /**
     * For mode 1, animOffset is a per-action base (a multiple of 4) plus direction, so action 5
     * facing right (2) gives 10; actions without a case, such as 0 and 1, use base 0. The
     * animation of kind restarts only when the offset changes, so repeated calls keep a running
     * animation going. Any other mode gets offset 0 with no restart.
     */
    public final void updateAnimOffset()
    {
        if(mode == 1)
        {
            int offset = 0;

            switch(action)
            {
                case 2:
                case 3:
                    offset = 4;
                    break;

                case 4:
                    offset = 20;
                    break;

                case 5:
                    offset = 8;
                    break;

                case 6:
                    offset = 16;
                    break;

                case 7:
                    offset = 12;
                    break;

                case 8:
                    offset = 16;
                    break;

                case 9:
                    offset = 12;
                    break;

                case 10:
                    offset = 8;
                    break;

                case 11:
                    offset = 12;
                    break;

                case 12:
                    offset = 20;
                    break;

                case 13:
                    offset = 12;
                    break;

                case 14:
                    offset = 12;
                    break;

                case 15:
                    offset = 20;
                    break;

                case 16:
                    offset = 4;
                    break;

                case 17:
                    offset = 8;
                    break;

                case 18:
                    offset = 12;
                    break;

                case 19:
                    offset = 4;
                    break;

                case 20:
                    offset = 4;
                    break;

                case 21:
                    offset = 4;
                    break;

                case 22:
                    offset = 4;
                    break;

                case 25:
                    offset = 16;
                    break;

                case 26:
                    offset = 24;
                    break;

                case 27:
                    offset = 28;
                    break;
                
                case 29:
                    offset = 4;
                    break;

                case 30: 
                    offset = 20;
                    break;
            }

            int old = animOffset;
            animOffset = offset + direction;
            if(animOffset != old) {
                GameConfig.restartAnimation(kind, animOffset);
            }
        } else {
            animOffset = 0;
        }
    }

    // Fills rect with x, y, width and height of this sprite's box for its mode
    public final int[] getBounds(int[] rect)
    {
        int originX = 0;
        int originY = 0;
        int width = 0;
        int height = 0;
       
        // rect must hold at least four ints; it is filled in place and returned. A mode without a
        // case fills it with zeros.
        switch(mode)
        {
            case 0:
                int stage;
                // A kind past the chapter's boxes, or an empty box, gives a box of all zeros.
                if(kind >= LevelData.frameBoxes[stage = GameState.chapter].length || LevelData.frameBoxes[stage][kind].length == 0)
                {
                    originX = 0;
                    originY = 0;
                    width = 0;
                    height = 0;
                } else
                {
                    originX = this.originX + LevelData.frameBoxes[stage][kind][0];
                    originY = this.originY + LevelData.frameBoxes[stage][kind][1];
                    width = LevelData.frameBoxes[stage][kind][2];
                    height = LevelData.frameBoxes[stage][kind][3];
                }
                break;

            case 1:
                // Mode 1 with no hit box returns null and leaves rect untouched.
                if(LevelData.hitBoxes[kind].length == 0)
                {
                    return null;
                }
           
                originX = this.originX + LevelData.hitBoxes[kind][0];
                originY = this.originY + LevelData.hitBoxes[kind][1];
                width = LevelData.hitBoxes[kind][2];
                height = LevelData.hitBoxes[kind][3];
                break;

            case 2:
               // Kind 16 uses the smaller table. The table values are offsets from the origin;
               // they are copied into rect first and then added to the origin.
               if(kind == 16) {
                    rect[0] = LevelData.boundsSmall[0];
                    rect[1] = LevelData.boundsSmall[1];
                    rect[2] = LevelData.boundsSmall[2];
                    rect[3] = LevelData.boundsSmall[3];
                } else {
                    rect[0] = LevelData.boundsBox[0];
                    rect[1] = LevelData.boundsBox[1];
                    rect[2] = LevelData.boundsBox[2];
                    rect[3] = LevelData.boundsBox[3];
                }
           
                originX = this.originX + rect[0];
                originY = this.originY + rect[1];
                width = rect[2];
                height = rect[3];
               
                // A layer of 200 moves the box down 9 pixels.
                if(layer == 200) {
                    originY += 9;
                }
                break;

        }

        rect[0] = originX;
        rect[1] = originY;
        rect[2] = width;
        rect[3] = height;
        return rect;
    }

    /**
     * Starts a speed-4 move toward the grid cell's coordinates from ScriptEngine and returns
     * startMove's result.
     */
    public final boolean moveToCell(int cell){
        int transX = ScriptEngine.getTableX(cell);
        int transY = ScriptEngine.getTableY(cell);

        return startMove(transX, transY, 4);
    }

    /**
     * Moves vertically to y 192 while keeping the current x.
     */
    public final boolean moveToBottom(){
        int transX = originX;
        int transY = 192;
        int speed = 4;

        return startMove(transX, transY, speed);
    }

    public final boolean moveTo(int transX, int transY){
        int speed = 4;
        return startMove(transX, transY, speed);
    }

    /**
     * Returns true without starting anything when the sprite already sits at the target or its
     * action is 4 or 7; otherwise it begins a move and returns false. Action 1 or 3 becomes 3 and
     * any other action becomes 2, and advance places the first frame at once.
     */
    public final boolean startMove(int transX, int transY, int speed){
        if(transX == originX && transY == originY || action == 4 || action == 7){
            return true;
        }

        switch (action)
        {
            case 1:
            case 3:
                action = 3;
                break;
            default:
               action = 2;
               break;
        }
       
        distance = speed;
        direction = directionTo(transX, transY);
        this.targetX = transX;
        this.targetY = transY;
        advance();

        return false;
    }

    /**
     * A horizontal difference wins, so from (10,10) toward (20,5) the result is 2 (right), not 1.
     * When the target equals the origin, the current direction is kept.
     */
    public final int directionTo(int transX, int transY)
    {
        int direction = this.direction;
        if(transX < originX)
        {
            direction = 0;
        } else
        if(transX > originX)
        {
            direction = 2;
        } else
        if(transY < originY)
        {
            direction = 1;
        } else
        if(transY > originY)
        {
            direction = 3;
        }
        return direction;
    }

    /**
     * Moves only along the axis of direction, from the origin by distance, and clamps at the
     * target so it never passes it. With originX 20, distance 4, targetX 18 and direction 0, drawX
     * would be 16 and is clamped to 18. Any other direction value changes nothing.
     */
    public final void advance()
    {
        switch(direction)
        {
            case 0:
                drawX = originX - distance;
                if(drawX < targetX)
                {
                    drawX = targetX;
                    return;
                } else {
                    return;
                }

            case 1:
                drawY = originY - distance;
                if(drawY < targetY)
                {
                    drawY = targetY;
                    return;
                } else {
                    return;
                }

            case 2:
                drawX = originX + distance;
                if(drawX > targetX)
                {
                    drawX = targetX;
                    return;
                } else {
                    return;
                }

            case 3:
                drawY = originY + distance;
                if(drawY > targetY)
                {
                    drawY = targetY;
                }
                return;
        }
    }

    public final void placeInCell(int i) {
        int posX = ScriptEngine.getTableX(i);
        int posY = ScriptEngine.getTableY(i);

        setPosition(posX, posY);
    }

    /**
     * Sets origin, draw and target to the same point, so no move is pending and startMove toward
     * this point returns true.
     */
    public final void setPosition(int posX, int posY) {
        drawX = originX = targetX = posX;
        drawY = originY = targetY = posY;
    }

    /**
     * The action-7 check makes repeated calls take a coin only once. When the focus sprite is a
     * mode-1 sprite of kind 8, that sprite also switches to action 25, and the chapter's key count
     * and lifeLimit each drop by one.
     */
    public final void defeat()
    {
        if(action != 7)
        {
            action = 7;
            animFrame = 13;
            GameState.coins--;
            if(GameState.focus != null && GameState.focus.mode == 1 && GameState.focus.kind == 8)
            {
                ScriptEngine.addProgress(2);
                GameState.focus.action = 25;
                GameState.focus.animFrame = 13;
                GameState.keyStates[GameState.chapter]--;
                GameState.lifeLimit--;
                GameState.setScroll(1);
            }
        }
    }

    /**
     * Ends any move where it started: the moving actions 3 and 2 fall back to 1 and 0 (all others
     * to 0), draw and target snap back to the origin, and the animation is reselected. A leader
     * also settles placedSprites from placedCount - 1 down to 1; index 0 is not visited.
     */
    public final void settle()
    {
        if(action == 1 || action == 3)
        {
            action = 1;
        } else
        {
            action = 0;
        }
        drawX = originX;
        targetX = originX;
        drawY = originY;
        targetY = originY;
        distance = 0;
        updateAnimOffset();
        if(isLeader)
        {
            for(int j = GameState.placedCount - 1; j > 0; j--)
            {
                GameState.placedSprites[j].settle();
            }
        }
    }

   
    /**
     * Sets the capture animation directly (base 20 plus direction, the value updateAnimOffset
     * gives action 4) without restarting it, then passes item to ScriptEngine.applyEntity. Once
     * action is 4, startMove refuses further moves.
     */
    public final void capture(Sprite item)
    {
        action = 4;
        animOffset = 20 + direction;
        animFrame = 2;
        ScriptEngine.applyEntity(item);
    }

    /**
     * Recomputes animOffset so the new facing takes effect; only mode 1 restarts the animation.
     */
    public final void setDirection(int dir)
    {
        direction = dir;
        updateAnimOffset();
    }

    /**
     * hits always grows; column 4 of the matching ScriptEngine.slots entry grows only when
     * findLevel finds the kind.
     */
    public final void countHit()
    {
        int lvl = ScriptEngine.findLevel(kind);
        if(lvl != -1)
        {
            int slot = ScriptEngine.findSlot(lvl, mode, kind);
            ScriptEngine.slots[lvl][slot][4]++;
        }
        hits++;
    }

    /**
     * While GameState.speedLimit is above 0, each call picks a random 2 to 5 pixel step toward x
     * 17..111 or y 46..160 (one axis only, as given to randomRange) and uses up one unit of
     * speedLimit. The call that finds it at 0 instead faces right with action 30 and refills it to
     * 4. Starting from 4, four wander moves come before one action-30 call. Unlike startMove, this
     * does not call advance.
     */
    public final void wander()
    {
        if(GameState.speedLimit == 0)
        {
            direction = 2;
            action = 30;
            animFrame = 22;
            GameState.speedLimit = 4;
            return;
        }
        action = 29;
        distance = GameConfig.randomRange(2, 5);
        drawX = originX;
        targetX = originX;
        drawY = originY;
        targetY = originY;
        boolean mov = GameConfig.randomInt(2) == 0;
        if(mov) {
            targetX = GameConfig.randomRange(17, 111);
        } else {
            targetY = GameConfig.randomRange(46, 160);
        }
        direction = directionTo(targetX, targetY);
        GameState.speedLimit--;
    }
}
