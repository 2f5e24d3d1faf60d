/**
 * Plain data holder: int fields plus a next link, so instances can form a singly linked list.
 */
class Config {
    Config() {
    }
    
     int timer;
                int y;
                
    int score;
      int frame;
      int state;
    int power;
    Config next;
        int facing; 
        int experience;
    int kind;
    int lives;
    int animation;
    int x;
    
    int health;
}
