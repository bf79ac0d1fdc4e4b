/*
 * Shows one store's header details and its products in a two-column grid, loaded from the store's
 * products endpoint with the id passed in the launching intent under "id". onCreate wires the
 * views, spinners and recycler. getProductsRequest then fills the store and productList and, once
 * parsing finishes, calls sendGetCartRequest, which fills cartProductMap so add-to-cart dialogs
 * open with the quantity already in the cart. Search text and the category spinner rebuild
 * filteredList from productList, and the adapter displays filteredList, so every filter and sort
 * changes that one list in place. Favorite, rate, cart and add actions read the saved access token
 * and open the sign-in dialog when it is empty; dialogs report back through the listener methods
 * at the end.
 */
package com.jalmeno.aione.activities;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.util.Predicate;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.jalmeno.aione.AiOneApplication;
import com.jalmeno.aione.R;
import com.jalmeno.aione.adapters.CategorySpinnerAdapter;
import com.jalmeno.aione.adapters.ContactSpinnerAdapter;
import com.jalmeno.aione.adapters.ProductAdapter;
import com.jalmeno.aione.adapters.SortingSpinnerAdapter;
import com.jalmeno.aione.fragments.dialogs.AddToCartDialogFragment;
import com.jalmeno.aione.fragments.dialogs.RatingDialogFragment;
import com.jalmeno.aione.fragments.dialogs.SignInDialogFragment;
import com.jalmeno.aione.fragments.dialogs.StoreHoursDialogFragment;
import com.jalmeno.aione.interfaces.SimpleInterface;
import com.jalmeno.aione.room.CartProduct;
import com.jalmeno.aione.room.ContactItem;
import com.jalmeno.aione.room.Product;
import com.jalmeno.aione.room.Store;
import com.bumptech.glide.Glide;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.muddzdev.styleabletoast.StyleableToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the listener interfaces of the rating, add-to-cart, sign-in and store-hours dialogs,
 * so those fragments can call back into this activity once they close or change something.
 */
public class StoreActivity extends AppCompatActivity implements RatingDialogFragment.OnFragmentInteractionListener, AddToCartDialogFragment.OnFragmentInteractionListener, SignInDialogFragment.OnFragmentInteractionListener, StoreHoursDialogFragment.OnFragmentInteractionListener {

    private ConstraintLayout searchLayout;
    private CardView searchCardView;
    private SharedPreferences sharedPreferences;
    /**
     * Log tag taken from the runtime class's simple name, so every log line from this screen is
     * grouped under one tag.
     */
    private String TAG = getClass().getSimpleName();
    private ConstraintLayout storeLayout;
    private TextView rateButton;
    private Spinner sortingSpinner;
    private SearchView searchView;
    private TextView errorTextView;
    private Button contactButton;
    private Spinner contactSpinner;
    private ProgressBar favoriteProgressBar;
    private Spinner spinnerCategories;
    private TextView nameTextView, addressTextView, pickupTextView;
    private ImageView storeImageView;
    private ImageButton favoriteImageButton;
    private RatingBar ratingBar;
    /**
     * Keyed by product id. sendGetCartRequest fills it from the server cart, didUpdateCart keeps
     * it current after each dialog, and didTapAdd reads it to pre-fill the dialog's quantity.
     */
    private HashMap<String, CartProduct> cartProductMap;
    private FloatingActionButton floatingActionButton;
    private ConstraintLayout progressLayout;
    private RecyclerView recyclerView;
    private ProductAdapter adapter;
    /**
     * productList holds every product from the last response. filteredList is the list object
     * given to the adapter, so it is cleared and refilled rather than reassigned; a new list would
     * leave the adapter showing the old one.
     */
    private ArrayList<Product> productList, filteredList;
    /**
     * Stays null until a products response parses. Click handlers and callbacks check it before
     * use.
     */
    private Store store;
    /**
     * Callbacks from ProductAdapter. Plain taps on a product do nothing; only the add action is
     * handled.
     */
    private SimpleInterface anInterface = new SimpleInterface() {
        @Override
        public void didTap(int position) {
        }

        @Override
        public void didTapAdd(int position) {
            // An empty saved token means no signed-in user, so the sign-in dialog opens instead of
            // the cart dialog.
            if (sharedPreferences.getString("ACCESS_TOKEN", "").isEmpty()) {
                SignInDialogFragment dialog = SignInDialogFragment.newInstance();
                dialog.show(getSupportFragmentManager(), "sign_in_dialog_fragment");
            } else {
                // The position comes from the adapter, which shows filteredList, so it must index
                // filteredList; the same position in productList would name a different product
                // whenever a filter is active.
                Product product = filteredList.get(position);
                String productId = product.getId();
                String quantity = "";
                // Defaults for a product not yet in the cart: an empty quantity and 0. They become
                // the cart quantity and 1 only when the map holds a non-null entry for this id.
                int isExisting = 0;
                if (cartProductMap.containsKey(productId)) {
                    CartProduct cartProduct = cartProductMap.get(productId);
                    if (cartProduct != null) {
                        quantity = cartProduct.getQuantity();
                        isExisting = 1;
                    }
                }
                AddToCartDialogFragment addToCartDialogFragment = AddToCartDialogFragment.newInstance(
                        storeId,
                        productId,
                        product.getName(),
                        product.getPrice(),
                        product.getPackaging(),
                        position,
                        quantity,
                        isExisting,
                        product.getImage()
                );
                addToCartDialogFragment.show(getSupportFragmentManager(), "cart_dialog");
            }
        }
    };
    /**
     * Path parameter for every request and extra for CartActivity. It stays empty when the
     * launching intent has no "id" extra.
     */
    private String storeId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Keeps the layout from resizing or shifting when the keyboard opens for the search field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

        // toolbar section START
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);

            // A custom view is shown in the action bar in place of the default title text.
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }

        toolbar.setNavigationIcon(R.drawable.ic_back);
        // toolbar section END

        this.searchLayout = findViewById(R.id.searchLayout);
        this.searchCardView =  findViewById(R.id.searchCardView);
        this.searchView = findViewById(R.id.searchView);
        // Without this, the search view is capped at its default maximum width; Integer.MAX_VALUE
        // lets it span the toolbar.
        searchView.setMaxWidth(Integer.MAX_VALUE);
        this.contactButton = findViewById(R.id.contactButton);
        // This button always opens sign-in. The check just below shows it only while no token is
        // saved.
        contactButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SignInDialogFragment dialog = SignInDialogFragment.newInstance();
                dialog.show(getSupportFragmentManager(), "sign_in_dialog_fragment");
            }
        });
        if (sharedPreferences.getString("ACCESS_TOKEN", "").isEmpty()) {
            contactButton.setVisibility(View.VISIBLE);
        } else {
            contactButton.setVisibility(View.GONE);
        }
        // Each keystroke refilters by product name; returning false in both callbacks leaves the
        // search view's default handling in place.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Typing "Milk" becomes "milk" and keeps every product whose lowercased name
                // contains it. Clearing the text passes "", which keeps all products.
                setupFilteredProducts(newText, FILTER_TYPE_SEARCH);
                return false;
            }
        });
        this.favoriteProgressBar = findViewById(R.id.favoriteProgressBar);
        // Shown only while a favorite request is in flight; showFavoriteProgress swaps it with the
        // heart button.
        favoriteProgressBar.setVisibility(View.GONE);

        this.nameTextView = findViewById(R.id.textViewName);
        this.addressTextView = findViewById(R.id.textViewAddress);
        this.pickupTextView = findViewById(R.id.pickupTextView);
        this.storeImageView = findViewById(R.id.storeImageView);
        this.favoriteImageButton = findViewById(R.id.buttonFavourite);
        favoriteImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sharedPreferences.getString("ACCESS_TOKEN", "").isEmpty()) {
                    SignInDialogFragment dialog = SignInDialogFragment.newInstance();
                    dialog.show(getSupportFragmentManager(), "sign_in_dialog_fragment");
                } else {
                    // sendFavouriteRequest reads store.isFavourite to pick the endpoint, so
                    // without a loaded store the tap does nothing.
                    if (store != null) {
                        // Hides the heart button while the request runs, so it cannot be tapped
                        // again until the response or error handler calls
                        // showFavoriteProgress(false).
                        showFavoriteProgress(true);
                        sendFavouriteRequest();
                    }
                }
            }
        });
        this.ratingBar = findViewById(R.id.ratingBar);
        this.rateButton = findViewById(R.id.rateButton);
        this.errorTextView = findViewById(R.id.errorTextView);
        errorTextView.setVisibility(View.GONE);
        this.progressLayout = findViewById(R.id.progressLayout);
        this.storeLayout = findViewById(R.id.storeContainer);
        storeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // store is null until a products response arrives, so taps without one (no id, or
                // a failed request) do nothing.
                if (store != null) {
                    StoreHoursDialogFragment dialog = StoreHoursDialogFragment.newInstance(store.getId());
                    dialog.show(getSupportFragmentManager(), "store_hours_dialog");
                }
            }
        });
        this.floatingActionButton = findViewById(R.id.floatingActionButton);
        floatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sharedPreferences.getString("ACCESS_TOKEN", "").isEmpty()) {
                    SignInDialogFragment dialog = SignInDialogFragment.newInstance();
                    dialog.show(getSupportFragmentManager(), "sign_in_dialog_fragment");
                } else {
                    // CartActivity receives the same store id under the "id" key this activity was
                    // launched with.
                    Intent intent = new Intent(StoreActivity.this, CartActivity.class);
                    intent.putExtra("id", storeId);
                    startActivity(intent);
                }
            }
        });
        this.contactSpinner = findViewById(R.id.contactSpinner);
        this.spinnerCategories = findViewById(R.id.spinnerCategories);
        this.sortingSpinner = findViewById(R.id.spinnerPopular);
        // Spinners are set up before the recycler. Their listeners call setupFilteredProducts,
        // which needs the lists and adapter that setupRecycler creates.
        setupSpinners();
        setupRecycler();

        Intent data = getIntent();
        if (data != null && data.hasExtra("id")) {
            this.storeId = data.getStringExtra("id");
        }
        Log.d(TAG, "onCreate: store ID: " + storeId);

        // An empty id, the default when the extra is absent, skips the request. The store then
        // stays null and the grid stays empty.
        if (this.storeId == null || !this.storeId.isEmpty()) {
            getProductsRequest();
        }
    }

    /**
     * Exactly one of the progress bar and the heart button is visible at a time.
     */
    private void showFavoriteProgress(boolean shouldShow) {
        favoriteProgressBar.setVisibility(shouldShow ? View.VISIBLE : View.GONE);
        favoriteImageButton.setVisibility(shouldShow ? View.GONE : View.VISIBLE);
    }

    /**
     * Converts density-independent pixels to pixels using the screen density and truncates the
     * result. For example, 8 dp at density 2.0 gives 16.
     */
    private int getPixelsFromDps(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, getResources().getDisplayMetrics());
    }

    /**
     * Copies the loaded store into the header views. It is called only after store is set in the
     * products response.
     */
    private void updateUI() {
        if (store != null) {
            this.nameTextView.setText(store.getName());
            // intValue drops any fraction, so the bar shows whole stars only.
            this.ratingBar.setRating(store.getRating().intValue());
            this.addressTextView.setText(store.getAddress());
            // An empty pickup string is shown as "Closed", giving "Pickup: Closed". Otherwise the
            // server text is inserted after "Pickup: ".
            String pickupText = store.getPickup().isEmpty() ? "Closed" : store.getPickup();
            this.pickupTextView.setText(String.format("Pickup: %s", pickupText));
            // An empty image URL uses the bundled placeholder. Otherwise Glide loads the URL with
            // the application context.
            if (store.getImage().isEmpty()) {
                this.storeImageView.setImageResource(R.drawable.unnamed);
            } else {
                Glide.with(AiOneApplication.getAppContext())
                        .load(store.getImage())
                        .into(storeImageView);
            }
            this.favoriteImageButton.setImageResource(store.isFavourite() ? R.drawable.ic_favorite : R.drawable.ic_favorite_unselected);
        }

        // The rate button gets its listener only here, so before the first successful products
        // response tapping it does nothing.
        this.rateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sharedPreferences.getString("ACCESS_TOKEN", "").isEmpty()) {
                    SignInDialogFragment dialog = SignInDialogFragment.newInstance();
                    dialog.show(getSupportFragmentManager(), "sign_in_dialog_fragment");
                } else {
                    // The current rating is passed so the dialog can start from it. store is set
                    // by this point because updateUI runs only after it is built.
                    RatingDialogFragment ratingDialog = RatingDialogFragment.newInstance(storeId, store.getRating());
                    ratingDialog.show(getSupportFragmentManager(), "rating_fragment");
                }
            }
        });
    }

    /**
     * Selects which product field setupFilteredProducts matches: category for the category
     * spinner, name for the search text.
     */
    private final int FILTER_TYPE_CATEGORY = 0;
    private final int FILTER_TYPE_SEARCH = 1;
    /**
     * Rebuilds filteredList from the full productList each time, so a search replaces any category
     * filter and the reverse; the two never combine. Matching is a case-insensitive substring
     * test, and an empty query keeps every product because "" is contained in any string.
     */
    private void setupFilteredProducts(String query, int filterType) {
        // The grid is hidden first and shown again below only if the result is non-empty.
        searchLayout.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        String lowercaseQuery = query.toLowerCase();
        Log.d(TAG, "filter: query: " + lowercaseQuery + " type: " + filterType);
        List<Product> tempList = new ArrayList<>();

        Predicate<Product> p = new Predicate<Product>() {
            @Override
            public boolean test(Product product) {
                return false;
            }
        };
        if (filterType == FILTER_TYPE_CATEGORY) {

            for (Product product : productList) {
                // Substring matching on category means "Food" also keeps products in "Frozen
                // food", since "frozen food" contains "food".
                if (product.getCategory().toLowerCase().contains(lowercaseQuery)) {
                    tempList.add(product);
                }
            }
        } else if (filterType == FILTER_TYPE_SEARCH) {

            for (Product product : productList) {
                if (product.getName().toLowerCase().contains(lowercaseQuery)) {
                    tempList.add(product);
                }
            }
        }
        // Cleared and refilled in place, so the adapter keeps the same list object.
        filteredList.clear();
        filteredList.addAll(tempList);
        // No match shows the error text instead of an empty grid.
        if (filteredList.size() == 0) {
            recyclerView.setVisibility(View.GONE);
            errorTextView.setVisibility(View.VISIBLE);
            progressLayout.setVisibility(View.GONE);
        } else {
            progressLayout.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            errorTextView.setVisibility(View.GONE);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Only "Alphabetical" reorders, with a case-insensitive name comparison on filteredList in
     * place. Any other type leaves the order unchanged. The next filter call rebuilds the list in
     * productList's order, which undoes the sort.
     */
    private void setupSortingProducts(String type) {
        if (type.equalsIgnoreCase("Alphabetical")) {
            Collections.sort(filteredList, new Comparator<Product>() {
                @Override
                public int compare(Product product1, Product product2) {
                    return product1.getName().compareToIgnoreCase(product2.getName());
                }
            });
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Returns the package's enabled flag, so an installed but disabled package counts as not
     * installed. A missing package throws NameNotFoundException and yields false.
     */
    public boolean isPackageInstalled(String packageName, PackageManager packageManager) {
        try {
            return packageManager.getApplicationInfo(packageName, 0).enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * When the messaging app named by packageName is present, it opens a chat with the store's
     * number through an explicit component and a "jid" extra made of the number plus the app's
     * address suffix. Otherwise it opens the app's store listing with a market: URI and, if
     * nothing handles that, the same listing as a web page.
     */
    private void makeWhatsAppCall() {
        if (store != null) {
            String packageName = "com.whatsapp";
            PackageManager packageManager = getPackageManager();
            if (isPackageInstalled(packageName, packageManager)) {
                Log.d(TAG, "makeWhatsAppCall: is installed");
                String phoneNumber = store.getWhatsapp();
                Log.d(TAG, "makeWhatsAppCall: formatted number: " + phoneNumber);
                try {
                    Intent sendIntent = new Intent("android.intent.action.MAIN");
                    sendIntent.setComponent(new ComponentName(packageName, "com.whatsapp.Conversation"));
                    // setAction replaces the MAIN action given to the constructor, so the intent
                    // is actually a SEND.
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, "");
                    sendIntent.putExtra("jid", phoneNumber + "@s.whatsapp.net");
                    sendIntent.setPackage("com.whatsapp");
                    startActivity(sendIntent);
                    Log.d(TAG, "makeWhatsAppCall: has started activityt");
                } catch (Exception e) {
                    StyleableToast.makeText(this, "Error\n" + e.getLocalizedMessage(), Toast.LENGTH_LONG, R.style.mytoast).show();
                }
            } else {
                Log.d(TAG, "makeWhatsAppCall: is not installed");
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                }
            }
        }
    }

    /**
     * ACTION_CALL dials directly and needs the CALL_PHONE runtime permission. Without it, the
     * permission is requested (again after an earlier denial) and the call is retried on grant; a
     * denial does nothing. Callers check store for null before calling.
     */
    private void makePhoneCall() {
        // The number comes straight from the store, so a null store would throw here.
        Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + store.getPhone()));
        // request permission
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "makePhoneCall: permission not granted");
            // No call is placed on this path. The grant callback calls makePhoneCall again, which
            // then passes the check.
            getPhonePermissions();
        } else {
            Log.d(TAG, "makePhoneCall: startPhoneCall");
            startActivity(callIntent);
        }
    }

    private void getPhonePermissions() {

        // The rationale callback continues the request straight away, so the system dialog appears
        // without any custom explanation.
        Dexter.withActivity(this).withPermission(Manifest.permission.CALL_PHONE).withListener(new PermissionListener() {
            @Override
            public void onPermissionGranted(PermissionGrantedResponse response) {makePhoneCall();}
            @Override
            public void onPermissionDenied(PermissionDeniedResponse response) {}
            @Override
            public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {token.continuePermissionRequest();}
        }).check();
    }

    /**
     * Row 0 is a prompt with type 0. Type 1 places a call and type 2 opens the messaging app; the
     * listener switches on the type, not the position.
     */
    ArrayList<ContactItem> contacts = new ArrayList<>(Arrays.asList(
            new ContactItem("Contact Store", R.drawable.ic_phone_dark, 0),
            new ContactItem("Call store", R.drawable.ic_phone_dark, 1),
            new ContactItem("WhatsApp", R.drawable.ic_whats_app_dark, 2)
    ));

    /**
     * Runs the chosen contact action and then resets the spinner to the prompt row, so the same
     * action can be picked again. The reset's own callback lands on position 0, which does
     * nothing.
     */
    private AdapterView.OnItemSelectedListener contactListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            Log.d(TAG, "onItemSelected: " + contacts.get(position) + " " + store);
            if (position != 0) {
                ContactItem contactItem = contacts.get(position);
                if (store != null) {
                    if (contactItem.getType() == 1) {
                        makePhoneCall();
                    } else if (contactItem.getType() == 2) {
                        makeWhatsAppCall();
                    }
                }
            }
            // Passing false moves the selection back without animation.
            contactSpinner.setSelection(0, false);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            Log.d(TAG, "onNothingSelected: ");
        }
    };

    /**
     * Shown only until the first products response; that response clears the list and fills it
     * with "Categories" plus the categories found in the payload.
     */
    ArrayList<String> categories = new ArrayList<>(Arrays.asList(
            "Categories",
            "Baby products",
            "Sandwich spreads",
            "Petfood",
            "Drinks",
            "Insecticides",
            "Food",
            "Frozen food",
            "Cleaning supplies",
            "Spices",
            "Dairy products",
            "Toiletries"
    ));
    private AdapterView.OnItemSelectedListener categoryListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // The prompt row passes an empty query, which keeps every product.
            if (position == 0) {
                setupFilteredProducts("", FILTER_TYPE_CATEGORY);
            } else {
                setupFilteredProducts(categories.get(position), FILTER_TYPE_CATEGORY);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    /**
     * Position 0 ("Popular") leaves the server order as is; only later positions trigger a sort.
     */
    ArrayList<String> sorting = new ArrayList<>(Arrays.asList(
            "Popular",
            "Alphabetical"
    ));
    private AdapterView.OnItemSelectedListener sortingListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (position > 0) {
                setupSortingProducts(sorting.get(position));
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    /**
     * Each spinner gets its adapter, starts on row 0 and then receives its listener. The sorting
     * spinner reuses the category row layout.
     */
    private void setupSpinners() {
        ContactSpinnerAdapter contactSpinnerAdapter = new ContactSpinnerAdapter(this, contacts, R.layout.spinner_item_contact);
        contactSpinner.setAdapter(contactSpinnerAdapter);
        contactSpinner.setSelection(0, false);
        contactSpinner.setOnItemSelectedListener(contactListener);

        CategorySpinnerAdapter categorySpinnerAdapter = new CategorySpinnerAdapter(this, categories, R.layout.spinner_item_category);
        spinnerCategories.setAdapter(categorySpinnerAdapter);
        spinnerCategories.setSelection(0, false);
        spinnerCategories.setOnItemSelectedListener(categoryListener);

        SortingSpinnerAdapter sortingSpinnerAdapter = new SortingSpinnerAdapter(this, sorting, R.layout.spinner_item_category);
        sortingSpinner.setAdapter(sortingSpinnerAdapter);
        sortingSpinner.setSelection(0, false);
        sortingSpinner.setOnItemSelectedListener(sortingListener);
    }

    /**
     * Shows products in a two-column grid. The adapter is bound to the filteredList object created
     * here, which the filter and sort code then change in place.
     */
    private void setupRecycler() {
        recyclerView = findViewById(R.id.recyclerView);
        RecyclerView.LayoutManager mLayoutManager = new GridLayoutManager(this, 2);

        // Tells RecyclerView that adapter content changes do not alter the view's own size.
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        this.productList = new ArrayList<>();
        this.filteredList = new ArrayList<>();
        // Starts empty, so until the cart response arrives every product opens the add dialog with
        // no quantity.
        this.cartProductMap = new HashMap<>();

        this.adapter = new ProductAdapter(this, filteredList, anInterface);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(mLayoutManager);
    }

    /**
     * Chooses the favorite or unfavorite endpoint from the store's current flag, with the {id}
     * placeholder filled by the path parameter. The local flag is flipped only after a success
     * response carrying a "message".
     */
    private void sendFavouriteRequest() {
        String access_token = sharedPreferences.getString("ACCESS_TOKEN", "");
        Log.d(TAG, "sendFavouriteRequest: access token: " + (access_token.isEmpty() ? "missing" : "set"));
        if (access_token.isEmpty()) return;
        String url = "https://api.shop.example/api/v1/c/store/{id}/favorite";
        if (store.isFavourite()) {
            url = "https://api.shop.example/api/v1/c/store/{id}/unfavorite";
        }
        Log.d(TAG, "sendFavouriteRequest: url: " + url + " with id: " + storeId);
        AndroidNetworking.post(url)
                .addHeaders("Authorization", String.format("Bearer %s", access_token))
                .addHeaders("Content-Type", "application/json")
                .addPathParameter("id", storeId)
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d(TAG, " > OnSuccess: " + response);
                        try {
                            String message = response.getString("message");
                            StyleableToast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG, R.style.mytoast).show();
                            // Flips the local flag to match what the server just applied, so the
                            // next tap uses the opposite endpoint.
                            store.setFavourite(!store.isFavourite());
                            favoriteImageButton.setImageResource(store.isFavourite() ? R.drawable.ic_favorite : R.drawable.ic_favorite_unselected);
                            showFavoriteProgress(false);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(ANError error) {
                        Log.d(TAG, "onError: " + error.getErrorDetail());
                        Log.d(TAG, "onError: " + error.getErrorBody());
                        Log.d(TAG, "onError: " + error.getErrorCode());
                        error.printStackTrace();
                        showFavoriteProgress(false);
                    }
                });
    }

    /**
     * Works signed in or out: the Authorization header is added only when a token is saved.
     */
    private void getProductsRequest() {
        errorTextView.setVisibility(View.GONE);
        showProgress(true);
        String access_token = sharedPreferences.getString("ACCESS_TOKEN", "");
        String url = "https://api.shop.example/api/v1/c/store/{id}/products";

        ANRequest.GetRequestBuilder getRequestBuilder = AndroidNetworking.get(url);
        if (!access_token.isEmpty()) {
            getRequestBuilder = getRequestBuilder.addHeaders("Authorization", String.format("Bearer %s", access_token));
        }
        getRequestBuilder = getRequestBuilder
                .addHeaders("Content-Type", "application/json")
                .addPathParameter("id", storeId)
                .setPriority(Priority.HIGH);
        getRequestBuilder
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d(TAG, " > OnSuccess: " + response);
                        // Both lists are emptied before parsing so a repeated response cannot
                        // duplicate products or categories.
                        productList.clear();
                        categories.clear();
                        try {
                            // parse the store details
                            String storeId = response.getString("storeId");
                            String storeName = response.getString("storeName");
                            String storeStreet = response.getString("storeStreet");
                            String storeState = response.getString("storeState");
                            String storeCity = response.getString("storeCity");
                            String storeRating = response.getString("storeRating");
                            String storePickupTime = response.getString("storePickupTime");
                            boolean isFavorite = response.getBoolean("storeFavorite");
                            String storeImage = response.getString("storeImage");
                            JSONObject contactObject = response.getJSONObject("storeContact");
                            String phone = contactObject.getString("phone");
                            String whatsapp = contactObject.getString("whatsapp");
                            // The header address is street and city joined by one space.
                            String address = String.format("%s %s", storeStreet, storeCity);
                            // The rating string is parsed as a double and truncated, so "4.6"
                            // becomes 4. A non-numeric string throws NumberFormatException, which
                            // the catch below handles.
                            store = new Store(storeId, storeName, address, storeImage, isFavorite, (int) Double.parseDouble(storeRating), "", phone, whatsapp, storePickupTime);
                            // The header is filled before the product array is parsed, so it shows
                            // even when a later product entry fails to parse.
                            updateUI();

                            JSONArray jsonArray = response.getJSONArray("payload");
                            int length = jsonArray.length();
                            // Used as a set: repeated categories collapse into one key. HashMap
                            // does not define key order, so the spinner order need not match the
                            // payload order.
                            HashMap<String, String> categorySet = new HashMap<>();
                            for (int i = 0; i < length; i++) {
                                JSONObject object = jsonArray.getJSONObject(i);
                                String productId = object.getString("id");
                                String productName = object.getString("name");
                                String productPackage = object.getString("package");
                                String wholesaler = object.getString("wholesaler");
                                String price = object.getString("price");
                                String productCategory = object.getString("category");
                                String productImage = object.getString("image");

                                if (!categorySet.containsKey(productCategory)) {
                                    categorySet.put(productCategory, productCategory);
                                }
                                Product product = new Product(productId, productName, productPackage, price, wholesaler, productCategory, productImage);
                                productList.add(product);
                            }
                            // The prompt row goes back at index 0, so position 0 still means all
                            // products in categoryListener.
                            categories.add("Categories");
                            categories.addAll(categorySet.keySet());
                            ((CategorySpinnerAdapter) spinnerCategories.getAdapter()).notifyDataSetChanged();
                            Log.d(TAG, "onResponse: product count: " + productList.size());
                            // An empty payload shows the error text and leaves the grid empty.
                            if (productList.size() == 0) {
                                errorTextView.setVisibility(View.VISIBLE);
                            } else {
                                // An empty category query copies every product into filteredList
                                // and shows the grid.
                                setupFilteredProducts("", FILTER_TYPE_CATEGORY);
                            }
                            // Progress is hidden here, then sendGetCartRequest shows it again
                            // until the cart request finishes.
                            showProgress(false);

                            //when done everything with products, then get the cart
                            sendGetCartRequest();

                        } catch (JSONException | NumberFormatException e) {
                            // A missing key, or a rating that is no number, ends the load with
                            // the error text.
                            e.printStackTrace();
                            // Any parse failure hides the progress and shows the error text
                            // instead of leaving the spinner up.
                            errorTextView.setVisibility(View.VISIBLE);
                            showProgress(false);
                        }
                    }

                    @Override
                    public void onError(ANError error) {
                        Log.d(TAG, "onError: " + error.getErrorDetail());
                        Log.d(TAG, "onError: " + error.getErrorBody());
                        Log.d(TAG, "onError: " + error.getErrorCode());
                        error.printStackTrace();
                        // Products kept from an earlier successful load are shown again; only with
                        // none does the error text appear.
                        if (productList.size() == 0) {
                            errorTextView.setVisibility(View.VISIBLE);
                        } else {
                            setupFilteredProducts("", FILTER_TYPE_CATEGORY);
                        }
                        showProgress(false);
                    }
                });
    }

    /**
     * Signed out, it hides the progress and returns, leaving the cart map empty. Signed in, it
     * fetches the store's cart into cartProductMap.
     */
    private void sendGetCartRequest() {
        showProgress(true);
        String access_token = sharedPreferences.getString("ACCESS_TOKEN", "");
        if (access_token.isEmpty()) {showProgress(false); return;}
        Log.d(TAG, "sendGetCartRequest: store: " + storeId);
        AndroidNetworking.get("https://api.shop.example/api/v1/c/store/{id}/cart")
                .addHeaders("Authorization", String.format("Bearer %s", access_token))
                .addHeaders("Content-Type", "application/json")
                .addPathParameter("id", storeId)
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d(TAG, " > OnSuccess: " + response);
                        // Cleared first so items removed on the server do not remain in the local
                        // map.
                        cartProductMap.clear();
                        try {
                            JSONObject payload = response.getJSONObject("payload");
                            JSONArray cartArray = payload.getJSONArray("items");
                            Log.d(TAG, "Retrieved cart with items ");
                            for (int i = 0; i < cartArray.length(); i++) {
                                JSONObject itemObject = cartArray.getJSONObject(i);
                                String pid = itemObject.getString("productId");
                                String productName = itemObject.getString("productName");
                                String productPackage = itemObject.getString("productPackage");
                                String price = itemObject.getString("price");
                                String quantity = itemObject.getString("quantity");
                                String wholesaler = itemObject.getString("wholesaler");
                                String total = itemObject.getString("total");
                                // Cart entries from the server get an empty image and true for the
                                // last flag; didUpdateCart builds its entries the same way.
                                CartProduct cartItem = new CartProduct(pid, productName, productPackage, wholesaler, price, quantity, total, "", true);
                                cartProductMap.put(pid, cartItem);
                            }
                            // Progress is hidden only after every item has parsed.
                            showProgress(false);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(ANError error) {
                        Log.d(TAG, "onError: " + error.getErrorDetail());
                        Log.d(TAG, "onError: " + error.getErrorBody());
                        Log.d(TAG, "onError: " + error.getErrorCode());
                        error.printStackTrace();
                        showProgress(false);
                    }
                });
    }

    /**
     * Switches five views together: true hides the grid, store header, search bar and cart button
     * and shows the progress layout; false does the opposite.
     */
    private void showProgress(boolean shouldShow) {
        recyclerView.setVisibility(shouldShow ? View.GONE : View.VISIBLE);
        progressLayout.setVisibility(shouldShow ? View.VISIBLE : View.GONE);
        floatingActionButton.setVisibility(shouldShow ? View.GONE : View.VISIBLE);
        storeLayout.setVisibility(shouldShow ? View.GONE : View.VISIBLE);
        searchLayout.setVisibility(shouldShow ? View.GONE : View.VISIBLE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_default, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle navigation icon press
        if (item.getItemId() == android.R.id.home) {
            // The toolbar back arrow goes through onBackPressed, which closes this activity.
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Closes the activity directly.
        finish();
    }

    @Override
    public void didRate(int rating) {
        // Updates only the local store and the bar; no request reloads the rating.
        if (store != null) {
            this.store.setRating(rating);
            this.ratingBar.setRating(rating);
        }
    }

    /**
     * Keeps the local cart map in step with the dialog so the next add dialog opens with the new
     * quantity. A product not yet in the map gets a new entry built from filteredList at the given
     * position, with an empty total.
     */
    @Override
    public void didUpdateCart(int position, String quantity, String productId) {
        // The map holds the CartProduct itself, so setting the quantity updates the entry in place
        // without another put.
        if (cartProductMap.containsKey(productId)) {
            CartProduct cartProduct = cartProductMap.get(productId);
            cartProduct.setQuantity(quantity);
        } else {
            Product product = filteredList.get(position);
            // Total and image are empty strings because no server values exist for them yet.
            CartProduct cartProduct = new CartProduct(
                    product.getId(),
                    product.getName(),
                    product.getPackaging(),
                    product.getDistributor(),
                    product.getPrice(),
                    quantity,
                    "",
                    "",
                    true
            );
            cartProductMap.put(product.getId(), cartProduct);
        }
    }

    /**
     * Sends RESULT_OK with "sign_in" set to true to the activity that started this one, then
     * closes, so the caller handles the sign-in flow.
     */
    @Override
    public void didTapSignIn() {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("sign_in",true);
        setResult(Activity.RESULT_OK,returnIntent);
        finish();
    }
}
