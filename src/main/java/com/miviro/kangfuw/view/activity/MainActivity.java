/*
 * Hosts the two main tabs, question bank and personal, plus a picker for the second-level subject.
 * Both fragments are created with the activity and added once to one container, and the tabs only
 * toggle their visibility. The subject list is read from the question database, and the current
 * choice is read from PreferenceUtils; when no choice is stored, the picker opens at start-up.
 * Confirming the picker passes the chosen subject to both fragments through onSecondKeMuChanged.
 */
package com.miviro.kangfuw.view.activity;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.miviro.kangfuw.R;
import com.miviro.kangfuw.database.question.DatabaseUtils;
import com.miviro.kangfuw.database.question.room.dao.SpecialDataBaseDao;
import com.miviro.kangfuw.databinding.ActivityMainBinding;
import com.miviro.kangfuw.entity.KeMuBean;
import com.miviro.kangfuw.utils.PreferenceUtils;
import com.miviro.kangfuw.utils.ToastUtilsKt;
import com.miviro.kangfuw.view.adapter.KeMuSecondCategoryAdapter;
import com.miviro.kangfuw.view.base.BaseActivity;
import com.miviro.kangfuw.view.fragment.TabHomePageFragment;
import com.miviro.kangfuw.view.fragment.TabMyFragment;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;

/**
 * 首页：题库与我的两个标签，选择二级科目并通知两个标签
 */
public class MainActivity extends BaseActivity<ActivityMainBinding> {

    /**
     * Signature matching the onSecondKeMuChanged calls made on both tab fragments when a subject
     * is confirmed.
     */
    public interface IKeMuChangedListener {
        void onSecondKeMuChanged(KeMuBean keMuBean);
    }

    /**
     * Created as fields so the tab clicks and confirmKeMu can reach them directly; initData adds
     * them to the container only once.
     */
    private final TabHomePageFragment homePageFragment = new TabHomePageFragment();
    private final TabMyFragment myFragment = new TabMyFragment();
    private KeMuSecondCategoryAdapter keMuAdapter;

    @Override
    public ActivityMainBinding setLayoutViewBinding() {
        return ActivityMainBinding.inflate(getLayoutInflater());
    }

    @Override
    public void initData() {
        // commitNow applies the adds at once instead of queuing them as commit does.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.flMainContainer, homePageFragment)
                .add(R.id.flMainContainer, myFragment)
                .hide(myFragment)
                .commitNow();
        getBinding().tvMainTabHome.setOnClickListener(this);
        getBinding().tvMainTabMy.setOnClickListener(this);
        getBinding().tvMainKeMu.setOnClickListener(this);
        getBinding().tvMainKeMuSure.setOnClickListener(this);
        keMuAdapter = new KeMuSecondCategoryAdapter(R.layout.item_ke_mu_category);
        getBinding().rvMainKeMu.setLayoutManager(new LinearLayoutManager(this));
        getBinding().rvMainKeMu.setAdapter(keMuAdapter);
        // The load is asynchronous, so the picker can become visible before its rows arrive;
        // setList fills it in when they do.
        SpecialDataBaseDao.Companion.getInstance().getSecondKeMuList(DatabaseUtils.Companion.getInstance().getDatabase(this))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(list -> keMuAdapter.setList(list));
        // 还没有选择科目时先选择科目
        if (getCurrentSecondKeMu() == null) {
            showKeMuChoose();
        }
    }

    /**
     * 当前二级科目，未选择时为 null
     */
    public KeMuBean getCurrentSecondKeMu() {
        // An empty stored code counts as no choice; otherwise the stored name is paired with the
        // code.
        String code = PreferenceUtils.getInstance().getDefaultTypeCode();
        if (code.isEmpty()) {
            return null;
        }
        return new KeMuBean(code, PreferenceUtils.getInstance().getDefaultTypeName());
    }

    private void showKeMuChoose() {
        // Pre-selects the stored subject, if any, so reopening the picker shows the current
        // choice; the list is rebuilt each time, which drops picks that were never confirmed.
        ArrayList<KeMuBean> selected = new ArrayList<>();
        KeMuBean current = getCurrentSecondKeMu();
        if (current != null) {
            selected.add(current);
        }
        keMuAdapter.setSelectedKeMuList(selected);
        // Redraws every row so the replaced selection is reflected.
        keMuAdapter.notifyDataSetChanged();
        getBinding().llMainKeMuChoose.setVisibility(View.VISIBLE);
    }

    /**
     * 以最后选中的科目为当前科目
     */
    private void confirmKeMu() {
        List<KeMuBean> selected = keMuAdapter.getSelectedKeMuList();
        if (selected.isEmpty()) {
            ToastUtilsKt.toast(this, "请选择科目");
            return;
        }
        // With [A, B] selected, B becomes the current subject.
        KeMuBean keMuBean = selected.get(selected.size() - 1);
        homePageFragment.onSecondKeMuChanged(keMuBean);
        myFragment.onSecondKeMuChanged(keMuBean);
        // The picker hides only after a confirmed choice; an empty selection keeps it open and
        // shows a toast.
        getBinding().llMainKeMuChoose.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = v.getId();
        if (id == R.id.tvMainTabHome || id == R.id.tvMainTabMy) {
            boolean home = id == R.id.tvMainTabHome;
            getSupportFragmentManager().beginTransaction()
                    .show(home ? homePageFragment : myFragment)
                    .hide(home ? myFragment : homePageFragment)
                    .commit();
        } else if (id == R.id.tvMainKeMu) {
            showKeMuChoose();
        } else if (id == R.id.tvMainKeMuSure) {
            confirmKeMu();
        }
    }

    @Override
    public void onBack() {
        super.onBack();
        finish();
    }
}
