package com.brivorix.miao.ui.tabfriend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVFile;
import com.brivorix.miao.AppProcess;
import com.brivorix.miao.R;
import com.brivorix.miao.TestUtil;
import com.brivorix.miao.avos.AvosService;
import com.brivorix.miao.avos.model.MiaoUser;
import com.brivorix.miao.ui.MainWorkActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
public class FriendsTabTest {

	@Rule
	public final AppProcess process = new AppProcess();

	private static int counter = 0;

	/** Signs up a user in the cloud stand-in (its mobile is its username). */
	static MiaoUser signUp(String nickname, String pinyin) throws Exception {
		String name = "139" + String.format("%08d", (System.nanoTime() / 1000 + counter++) % 100000000);
		MiaoUser user = new MiaoUser();
		user.setUsername(name);
		user.setPassword("pw");
		user.setMobile(name);
		user.setNickName(nickname);
		user.setNickNamePinyin(pinyin);
		user.setSex("F");
		user.setZone("上海市 徐汇区");
		user.setSignature(nickname + "的签名");
		user.setHeadImgUrl(redPhoto());
		user.signUp();
		return user;
	}

	/** A red picture uploaded to the cloud stand-in; returns its URL. */
	static String redPhoto() throws Exception {
		Bitmap red = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.RED);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		red.compress(Bitmap.CompressFormat.PNG, 100, png);
		AVFile file = new AVFile("red.png", png.toByteArray());
		file.save();
		return file.getUrl();
	}

	static boolean isRed(ImageView view) {
		return view.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(1, 1) == Color.RED;
	}

	/** Logs me in with the given friends already linked in the cloud. */
	static MiaoUser login(MiaoUser... friends) throws Exception {
		MiaoUser me = signUp("我", "wo");
		for (MiaoUser friend : friends) {
			AvosService.addFriend(me.getObjectId(), friend.getObjectId());
		}
		AvosService.login(me.getUsername(), "pw");
		return me;
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	@Test
	public void friendListShowsFriendsByPinyinAndOpensTheirScreens() throws Exception {
		long t0 = System.currentTimeMillis();
		MiaoUser zhang = signUp("张三", "zhangsan");
		MiaoUser li = signUp("李四", "lisi");
		login(zhang, li);
		MainWorkActivity main = Robolectric.buildActivity(MainWorkActivity.class).setup().get();
		System.out.println("T setup " + (System.currentTimeMillis() - t0));
		main.selectTab(1);
		FragmentFriend fragment = (FragmentFriend) main.getCurrentFragment();
		ListView list = (ListView) fragment.getView().findViewById(R.id.friend_list);
		TestUtil.waitUntil(() -> list.getAdapter().getCount() == 3);
		list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 720, 1280);
		assertEquals("新的喵友", text(list.getChildAt(0), R.id.name));
		assertEquals("李四", text(list.getChildAt(1), R.id.name));
		assertEquals("L", text(list.getChildAt(1), R.id.alpha));
		assertEquals("张三", text(list.getChildAt(2), R.id.name));
		assertEquals("Z", text(list.getChildAt(2), R.id.alpha));
		TestUtil.waitUntil(() -> isRed((ImageView) list.getChildAt(2).findViewById(R.id.photo)));

		list.performItemClick(list.getChildAt(0), 0, -1);
		assertEquals(SearchFriendActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		list.performItemClick(list.getChildAt(2), 2, 1);
		Intent detail = shadowOf(main).getNextStartedActivity();
		assertEquals(FriendDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(zhang.getObjectId(), detail.getStringExtra("friendid"));
		assertEquals("张三", detail.getStringExtra("nickname"));
		assertEquals(zhang.getUsername(), detail.getStringExtra("username"));
		assertEquals("上海市 徐汇区", detail.getStringExtra("zone"));
		assertNull(shadowOf(main).getNextStartedActivity());
		System.out.println("T end " + (System.currentTimeMillis() - t0));
	}
}
