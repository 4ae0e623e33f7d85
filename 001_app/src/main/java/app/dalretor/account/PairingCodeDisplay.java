package app.dalretor.account;

/** A newly observed device code always starts concealed for stream safety. */
final class PairingCodeDisplay {
    private String code=""; private boolean visible;

    void observe(String value){
        // A null code counts as no code. Any change of code hides it again.
        var normalized=value==null?"":value;
        if(!code.equals(normalized)){code=normalized;visible=false;}
    }
    /**
     * The mask has a fixed length.
     */
    String text(){return code.isEmpty()?"":(visible?code:"****-****-****");}
    boolean visible(){return visible;}
    /**
     * Has no effect when there is no code.
     */
    void toggle(){if(!code.isEmpty())visible=!visible;}
    void reset(){code="";visible=false;}
}
