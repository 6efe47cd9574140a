/*
 * Empty record type with only what CDataObject provides.
 */
package tw.org.taltalix.mmss.cproject.data;

public class CVote extends CDataObject {
}
