class Config {
    Config() {
    }
    
     int tryValue;
                int charValue;
                
    int ifValue;
      int intValue;
      int longValue;
    int forValue;
    /**
     * Links Configs into a chain, and null ends it.
     */
    Config next;
        int nullValue; 
        int gotoValue;
    int doValue;
    int newValue;
    int caseValue;
    int elseValue;
    
    int valueA;
}
