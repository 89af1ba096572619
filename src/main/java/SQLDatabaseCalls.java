import java.security.SecureRandom;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.RandomStringUtils;

/**
 * Data access for users, manifolds, messages and user relations; each method creates its table on
 * demand where needed and swallows SQL errors after printing them.
 */
public class SQLDatabaseCalls {
    private static final SecureRandom SECURE_RANDOM = new SecureRandom();

    SQLConnection conn = null;

    public SQLDatabaseCalls(String user, String pass) {
        conn = new SQLConnection(user, pass);
    }

    /**
     * Records a login: refreshes last_login for a known username, otherwise inserts a GUEST row
     * with random 10-letter nickname, password and email.
     */
    public void storePing(String username) {

        String sql = """
                CREATE TABLE IF NOT EXISTS users (
                    user_id SERIAL PRIMARY KEY,
                    username VARCHAR(50) UNIQUE NOT NULL,
                    usertype VARCHAR(50) NOT NULL,
                    password VARCHAR(50) NOT NULL,
                    email VARCHAR(255) UNIQUE NOT NULL,
                    nickname VARCHAR(50) UNIQUE NOT NULL,
                    created_on TIMESTAMP NOT NULL,
                    last_login TIMESTAMP NOT NULL
                );
                """;
        // The table must exist before the lookup below, otherwise the query fails and result is
        // null.
        conn.update(sql);

        int length = 10;
        boolean useLetters = true;
        boolean useNumbers = false;
        String nickname = RandomStringUtils.random(length, useLetters, useNumbers);
        // The password alone draws from SecureRandom; start and end of 0 mean the whole character
        // range filtered to letters.
        String password = RandomStringUtils.random(length, 0, 0, useLetters, useNumbers, null, SECURE_RANDOM);
        String email = RandomStringUtils.random(length, useLetters, useNumbers);
        sql = "SELECT user_id FROM users WHERE username = ?";
        ResultSet result = conn.get(sql, username);

        try {
            // A null result from a failed query throws here and is caught below, so no row is
            // written.
            if (result.next()) {
                int userId = result.getInt("user_id");
                sql = "UPDATE users SET last_login = NOW() WHERE user_id = " + userId;
                conn.update(sql);
            } else {
                sql = "INSERT INTO users (username, usertype, password, email, nickname, created_on, last_login) VALUES ("
                        + "?, 'GUEST', ?, ?, ?"
                        + ", NOW(), NOW())";
                conn.update(sql, username, password, email, nickname);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads usernames from a file as FAKE users; the conflict clause makes reruns skip names
     * already present.
     */
    public void storeFakeUsers() {

       
        int length = 10;
        boolean useLetters = true;
        boolean useNumbers = false;
        List<String> list = Util.getStockListFromFile("fakeuser.txt");
        for ( String username : list) {
            System.out.println(username);
            String nickname = RandomStringUtils.random(length, useLetters, useNumbers);
            String password = RandomStringUtils.random(length, 0, 0, useLetters, useNumbers, null, SECURE_RANDOM);
            String email = RandomStringUtils.random(length, useLetters, useNumbers);

            try {
                // Nickname and email are also UNIQUE, so a random collision fails that one insert
                // and the loop continues.
                String sql = "INSERT INTO users (username, usertype, password, email, nickname, created_on, last_login) VALUES ("
                    + "?, 'FAKE', ?, ?, ?"
                    + ", NOW(), NOW())"+"on conflict (username) do nothing;";
                conn.update(sql, username, password, email, nickname);
            } catch (Exception e) {
                e.printStackTrace();
            }
           
        }
    }

    public List<User> retrieveUserList() {

        // Rows come back sorted by username.
        String sql = "SELECT * FROM users order by username;";
        ResultSet resultSet = conn.get(sql);
        List<User> userList = new ArrayList<>();

        try {
            while (resultSet.next()) {
                int userId = resultSet.getInt("user_id");
                String username = resultSet.getString("username");
                String userType = resultSet.getString("usertype");
                String password = resultSet.getString("password");
                String email = resultSet.getString("email");
                String nickname = resultSet.getString("nickname");
                String createdOn = resultSet.getString("created_on");
                String lastLogin = resultSet.getString("last_login");

                // Create a User object for each row
                User user = new User(userId, username, userType, password, email, nickname, createdOn, lastLogin);

                // Add the user to the list
                userList.add(user);
            }
           

            // Return the list of users
            return userList;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // In case of an exception, return the users read so far
        return userList;
    }

    /**
     * Creates the manifold table, seeds main-chat and dm-chat, then adds the given manifold; all
     * run as one prepared batch with the two parameters bound to the last insert.
     */
    public void createManifold(String manifold, String username) {
        String createTableSQL = """
                CREATE TABLE IF NOT EXISTS manifold (
                    manifold_id SERIAL PRIMARY KEY,
                    manifold_name VARCHAR(50)  UNIQUE NOT NULL,
                    creator_username VARCHAR(50)  NOT NULL,
                    created_on TIMESTAMP NOT NULL
                );
                """;
        // Conflict clauses make repeated calls leave existing manifold names unchanged.
        createTableSQL += " insert into manifold (manifold_name, creator_username, created_on) \n" +
                "  values ('main-chat', 'SERVER', now()) \n" +
                "  on conflict (manifold_name) do nothing; ";
        createTableSQL += " insert into manifold (manifold_name, creator_username, created_on) \n" +
                "  values ('dm-chat', 'SERVER', now()) \n" +
                "  on conflict (manifold_name) do nothing; ";

        createTableSQL += " insert into manifold (manifold_name, creator_username, created_on) \n" +
                "  values (?, ?, now()) \n" +
                "  on conflict (manifold_name) do nothing; ";
        conn.update(createTableSQL, manifold, username);

    }

    /**
     * Creates the messages table if needed, then stores the message stamped with the database
     * clock.
     */
    public void storeMessage(String chatEnvironment, String username, String message) {
        // First, create the 'messages' table if it doesn't exist
        String createTableSQL = """
                CREATE TABLE IF NOT EXISTS messages (
                    message_id SERIAL PRIMARY KEY,
                    chat_environment VARCHAR(50) NOT NULL,
                    username VARCHAR(50) NOT NULL,
                    message TEXT NOT NULL,
                    created_on TIMESTAMP NOT NULL
                );
                """;
        conn.update(createTableSQL);

        // Now, insert the message into the 'messages' table
        String insertMessageSQL = "INSERT INTO messages (chat_environment, username, message, created_on) VALUES (" +
                "?, ?, ?, NOW())";
        conn.update(insertMessageSQL, chatEnvironment, username, message);
        
    }

    /**
     * Sorting elapsed_time descending returns the oldest message first.
     */
    public List<Message> retrieveMessages(String chatEnvironment) {
        List<Message> messageList = new ArrayList<>();

        // Build the SQL query
        String sql = "SELECT message_id,username, message, EXTRACT(EPOCH FROM NOW() - created_on) as elapsed_time, created_on FROM messages WHERE chat_environment = ? order by elapsed_time desc;";
        ResultSet resultSet = conn.get(sql, chatEnvironment);

        try {
            // Iterate through the result set and create Message objects
            while (resultSet.next()) {
                int messageId = resultSet.getInt("message_id");
                String username = resultSet.getString("username");
                String message = resultSet.getString("message");
                String elapsedTime = resultSet.getString("elapsed_time");
                
                String createdOn = resultSet.getString("created_on");

                // Create a Message object and add it to the list
                Message msg = new Message(messageId, chatEnvironment, username, message, createdOn, elapsedTime);
                messageList.add(msg);
            }

            // Return the list of messages
            return messageList;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // In case of an exception, return the messages read so far
        return messageList;
    }

    /**
     * Deletes non-FAKE users by id from the query result; FAKE users are selected too but the
     * delete filter keeps them.
     */
    public void deleteUserIfInactive() {
        // Calculate the time 60 seconds ago
        String sixtySecondsAgo = "NOW() - INTERVAL '60 seconds'";

        // Build the SQL query
        String sql = "SELECT user_id FROM users WHERE last_login < " + sixtySecondsAgo + ";";
        ResultSet resultSet = conn.get(sql);

        try {
            // Iterate through the result set and create ids 
            while (resultSet.next()) {
                int userId = resultSet.getInt("user_id");

                
                // Remove the inactive user unless it is a fake user
                String deleteSQL = "DELETE FROM users WHERE usertype!='FAKE' and user_id = " + userId;
                conn.update(deleteSQL);
                
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds a relation row from username to every other user and every manifold name that has none
     * yet, all marked GUEST and false.
     */
    public void insertUserRelation(String username) {

        // Create the 'user_relations' table if it doesn't exist
        String sql = """
                CREATE TABLE IF NOT EXISTS user_relations (
                    id SERIAL PRIMARY KEY,
                    username VARCHAR(50) NOT NULL,
                    other_username VARCHAR(50) NOT NULL,
                    usertype VARCHAR(50) NOT NULL,
                    other_usertype VARCHAR(50) NOT NULL,
                    liked_user BOOLEAN DEFAULT FALSE,
                    ignored_user BOOLEAN DEFAULT FALSE,
                    unread_message BOOLEAN DEFAULT FALSE,
                    opened_message BOOLEAN DEFAULT FALSE
                );
                """;
        conn.update(sql);

        // get list of other usernames and manifold names
        sql = "SELECT username as combined_column FROM users WHERE username!=? " +
                "UNION " +
                "SELECT manifold_name as combined_column FROM manifold;";

        ResultSet resultSet = conn.get(sql, username);

        try {
            while (resultSet.next()) {
                String otherUsername = resultSet.getString("combined_column");
                sql = "SELECT 1 FROM user_relations " +
                        "WHERE username = ? AND other_username = ?";
                // The existence check per target keeps repeated calls from adding duplicate rows,
                // as the table has no unique constraint on the pair.
                ResultSet otherResultSet = conn.get(sql, username, otherUsername);
                // Check if a matching record was found
                if (!otherResultSet.next()) {
                    // add combination
                    sql = "INSERT INTO user_relations (username, other_username, usertype, other_usertype, liked_user, ignored_user, unread_message, opened_message) VALUES ("
                            + "?"
                            + ",?"
                            + ",'GUEST'"
                            + ", 'GUEST'"
                            + ", FALSE"
                            + ", FALSE"
                            + ", FALSE"
                            + ", FALSE);";
                    conn.update(sql, username, otherUsername);
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Removes relations owned by usernames no longer in users, limited to rows typed GUEST.
     */
    public void deleteUserRelations() {

        String sql = "DELETE FROM user_relations\n" +
                "WHERE username IN (\n" +
                "    SELECT ur.username\n" +
                "    FROM user_relations ur\n" +
                "    LEFT JOIN users u ON ur.username = u.username\n" +
                "    WHERE u.username IS NULL AND ur.usertype = 'GUEST'\n" +
                ");";
        conn.update(sql);

    }

    /**
     * Returns full user records for every other user this user has a window open with; manifold
     * targets match no user row and are skipped.
     */
    public List<User> retrieveDMList(String usern) {

        String sql = "SELECT * FROM user_relations where opened_message=TRUE and username=?;";

        ResultSet resultSet = conn.get(sql, usern);
        List<User> userList = new ArrayList<>();

        try {
            while (resultSet.next()) {
                String otherUser = resultSet.getString("other_username");
                sql = "SELECT * FROM users where username = ?";
                ResultSet resultSet1 = conn.get(sql, otherUser);
                while (resultSet1.next()) {

                    int userId = resultSet1.getInt("user_id");
                    String username = resultSet1.getString("username");
                    String userType = resultSet1.getString("usertype");
                    String password = resultSet1.getString("password");
                    String email = resultSet1.getString("email");
                    String nickname = resultSet1.getString("nickname");
                    String createdOn = resultSet1.getString("created_on");
                    String lastLogin = resultSet1.getString("last_login");

                    // Create a User object for each row
                    User user = new User(userId, username, userType, password, email, nickname, createdOn, lastLogin);

                    // Add the user to the list
                    userList.add(user);
                }

            }
            // Return the list of users
            return userList;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // In case of an exception, return the users read so far
        return userList;
    }

    /**
     * Marks the caller's window to the other party as open and read.
     */
    public void openUserWindow(String username, String chatEnvironment) {
        String[] users = splitManifoldComponents(username, chatEnvironment);
        // Construct the SQL query
        String sql = "UPDATE user_relations SET  opened_message = TRUE, unread_message=FALSE \n" +
                "WHERE username=? AND other_username=?;";

        // Execute the update query
        conn.update(sql, users[0], users[1]);

    }

    public void closeUserWindow(String username, String chatEnvironment) {
        String[] users = splitManifoldComponents(username, chatEnvironment);
        // Construct the SQL query
        String sql = "UPDATE user_relations SET  opened_message = FALSE, unread_message=FALSE " +
                "WHERE username=? AND other_username=?; ";

        // Execute the update query
        conn.update(sql, users[0], users[1]);

    }

    /**
     * Builds one Activity per relation of the user, naming the chat the same way
     * splitManifoldComponents reads it back.
     */
    public List<Activity> retrieveActivity(String user) {
    List<Activity> activities = new ArrayList<>();

    // Construct the SQL query
    String sql = "SELECT * FROM USER_RELATIONS WHERE USERNAME=? ;";

    // Execute the SELECT query
    ResultSet rs = conn.get(sql, user);

    try {
        // Process the result set
        while (rs.next()) {
            String otherUser = rs.getString("other_username");
            Boolean newMessage = rs.getBoolean("unread_message");
            String chatEnvironment = combineStringsAlphabetically(otherUser, user);
            activities.add(new Activity (chatEnvironment, newMessage));
        }
        return activities;
    } catch (Exception e) {
        e.printStackTrace();
    }

    return activities;
}
    /**
     * Updates the reverse row, the other party's relation to username, flagging it open with an
     * unread message.
     */
    public void openOtherUserWindow(String username, String chatEnvironment) {
        String[] users = splitManifoldComponents(username, chatEnvironment);
        // Construct the SQL query
        String sql = "UPDATE user_relations SET  opened_message = TRUE, unread_message= TRUE " +
                "WHERE username=? AND other_username=?; ";

        // Execute the update query
        conn.update(sql, users[1], users[0]);

    }

    /**
     * Returns {username, other}; names containing "-chat" are manifolds and are used whole,
     * anything else must be "a-b".
     */
    public static String[] splitManifoldComponents(String username, String chatEnvironment ){
        String otherUsername ="";
        if(!chatEnvironment.contains("-chat")){
            String[] users = splitUsers(chatEnvironment);
            // If username is neither part, the first part is taken as the other user.
            if(users[0].equals(username)){
                otherUsername = users[1];
            } else{
                otherUsername = users[0];
            }
        } else{
            otherUsername = chatEnvironment;
        }
        return new String[] {username, otherUsername};
    }
    /**
     * Throws unless the input splits into exactly two parts, so usernames containing '-' cannot
     * form a direct chat name.
     */
    public static String[] splitUsers(String input) {
        String[] users = input.split("-");
        if (users.length == 2) {
            return users;
        } else {
            // Handle invalid input format
            throw new IllegalArgumentException("Invalid input format. Expected 'user1-user2'.");
        }
    }
    /**
     * Orders the two names so both users derive the same direct chat name, e.g. "bob" and "amy"
     * give "amy-bob".
     */
    public String combineStringsAlphabetically(String str1, String str2) {
        int compareResult = str1.compareTo(str2);
        if(str1.contains("-chat")){
            return str1;        
        } else if(str2.contains("-chat")){
            return str2;
        } else{
     
            if (compareResult < 0) {
                return str1 + "-" + str2;
            } else {
                return str2 + "-" + str1;
            }
    }
}
}
