// Stand-in for the platform's operation column of a grid: its links come from the metadata "items".
package kd.bos.form.control;

public class OperationColumn extends Control {
}
