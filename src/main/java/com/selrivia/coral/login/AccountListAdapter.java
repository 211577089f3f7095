/*
 * Lists saved accounts with BaseQuickAdapter, binding each AccountInfo.DataDTO to one
 * popup_select_item row that shows only its account text.
 */
package com.selrivia.coral.login;

import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.selrivia.coral.R;
import com.selrivia.phone.tuicore.AccountInfo;

import java.util.List;

public class AccountListAdapter extends BaseQuickAdapter<AccountInfo.DataDTO, BaseViewHolder>
{

  public AccountListAdapter(List<AccountInfo.DataDTO> data)
  {
    // The base adapter inflates this layout once per row of data.
    super(R.layout.popup_select_item, data);
  }

  @Override
  protected void convert(BaseViewHolder helper, AccountInfo.DataDTO item)
  {
    TextView tv_account = helper.getView(R.id.tv_account);
    tv_account.setText(item.account);
  }
}
