/**
 * Holds one users row as read, with timestamps kept as strings; fields have no accessors.
 */
public class User {
private int userId;
private String username;
private String userType;
private String password;
private String email;
private String nickname;
private String createdOn;
private String lastLogin;

public User(int userId, String username, String userType, String password,
        String email, String nickname, String createdOn, String lastLogin) {
    this.userId = userId;
    this.username = username;
    this.userType = userType;
    this.password = password;
    this.email = email;
    this.nickname = nickname;
    this.createdOn = createdOn;
    this.lastLogin = lastLogin;
}

}
