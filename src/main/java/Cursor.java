// An input cursor of the game screen: keys move it, FIRE confirms, back or clear leaves it.
interface Cursor
{
    void update();

    int getValue();

    void activate();

    void previous();

    void next();

    void deselect();

    void clear();
}
