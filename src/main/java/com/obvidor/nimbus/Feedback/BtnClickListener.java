/*
 * Callback that receives the integer position of a clicked button.
 */
package com.obvidor.nimbus.Feedback;

public interface BtnClickListener {

    public void onBtnClick(int position);
}
