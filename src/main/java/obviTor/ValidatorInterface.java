package obviTor;

import java.sql.Connection;
import java.util.HashMap;

import rtalk.models.ModelInterface;

/**
 * validation checks on a translated database before it is archived
 */
public interface ValidatorInterface {
	public boolean validate(Connection conn,HashMap<String, String> guruKeys,ModelInterface model);
    public String getVersion();
}
