/*
 * Record with email and password fields, built through the base's no-argument constructor.
 */
package tw.org.taltalix.mmss.cproject.data;

public class CRegisterInfo extends CDataObject {
	private String email;
	private String password;
}
