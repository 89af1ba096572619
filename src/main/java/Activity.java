/**
 * Pairs a chat environment name with whether the current user has an unread message in it; built
 * per relation row by retrieveActivity.
 */
public class Activity {
    String chatEnvironment;
    Boolean newMessage= false;
    public Activity(String chatEnvironment, Boolean newMessage){
        this.chatEnvironment = chatEnvironment;
        this.newMessage = newMessage;
    }
    public String getChatEnvironment(){
        return chatEnvironment;
    }
    public Boolean getNewMessage(){
        return newMessage;
    } 
    public void setChatEnvironment(String chatEnvironment){
        this.chatEnvironment = chatEnvironment;
    }
    public void setNewMessage(Boolean newMessage){
        this.newMessage = newMessage;
    }
}
