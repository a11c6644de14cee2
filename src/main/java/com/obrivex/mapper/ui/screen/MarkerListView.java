/*
 * Shows the markers from MarkerService in a list, narrows them by the text in the filter field,
 * and orders them by up to four keys. postScreenInit registers the view with the shared model,
 * installs the cell factory and filter listener, sets every sort key to NONE and loads the list.
 * Each toggle handler advances one key in the comparator and calls sort. sort redraws the four
 * arrow panes from that state, then sorts the items in place. The comparator's state survives
 * refreshes and filter changes, so every reload is re-sorted with the current orders.
 */
package com.obrivex.mapper.ui.screen;

import com.obrivex.mapper.core.bean.MarkerService;
import com.obrivex.mapper.core.entity.Marker;
import com.obrivex.mapper.ui.extras.MarkerListCell;
import com.obrivex.mapper.ui.model.MapperModel;
import com.obrivex.uiextension.common.Managed;
import com.obrivex.uiextension.common.Screen;

import java.util.Comparator;
import java.util.List;
import java.util.ResourceBundle;

import javafx.beans.Observable;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;

import org.springframework.beans.factory.annotation.Autowired;

@Managed
public class MarkerListView extends Screen {

    @Autowired
    private MarkerService markerService;
    @Autowired
    private MapperModel mapperModel;

    @FXML
    private TextField filter;
    @FXML
    private Pane sortingNameArrow;
    @FXML
    private Pane sortingEssenceArrow;
    @FXML
    private Pane sortingSubstanceArrow;
    @FXML
    private Pane sortingVitalityArrow;
    @FXML
    private ListView<Marker> list;
    private MarkerComparator markerComparator;

    @Override
    protected void postScreenInit() {
        mapperModel.setMarkerListView(this);
        list.setCellFactory(listView -> MarkerListCell.buildListCell());
        filter.textProperty().addListener(this::handleFilterTextChanged);
        markerComparator = new MarkerComparator();
        // The comparator's fields start out null, and updateSortArrow calls equals on each order,
        // so sort would throw if the orders were not set to NONE before the first refresh.
        markerComparator.clearOrders();
        refresh();
    }

    @Override
    protected String getContentURL() {
        return "/fxml/MarkerListView.fxml";
    }

    @Override
    public String getTitle() {
        return "Markers";
    }

    @Override
    protected ResourceBundle getResourceBundle() {
        return null;
    }

    public void refresh() {
        list.getItems().setAll(markerService.getMarkerList());
        // Clearing the filter fires handleFilterTextChanged only when the text was not already
        // empty, and that reloads the full list again; the explicit sort below covers the case
        // where no change event fires.
        filter.setText("");
        sort();
    }

    private void sort() {
        updateSortArrow(sortingNameArrow, markerComparator.getName());
        updateSortArrow(sortingEssenceArrow, markerComparator.getEssence());
        updateSortArrow(sortingSubstanceArrow, markerComparator.getSubstance());
        updateSortArrow(sortingVitalityArrow, markerComparator.getVitality());
        // Sorts the observable item list in place with the current orders, so the ListView redraws
        // in the new order.
        list.getItems().sort(markerComparator);
    }

    /**
     * DESC shows the arrow unrotated, ASC shows it turned 180 degrees, and NONE hides it.
     */
    private void updateSortArrow(Pane sortArrow, SortOrder sortOrder) {
        if (sortOrder.equals(SortOrder.DESC)) {
            sortArrow.setVisible(true);
            sortArrow.setRotate(0);
        } else if (sortOrder.equals(SortOrder.ASC)) {
            sortArrow.setVisible(true);
            sortArrow.setRotate(180);
        } else {
            sortArrow.setVisible(false);
        }
    }

    /**
     * False for both an empty selection and a multiple selection; only exactly one selected marker
     * counts.
     */
    public boolean isMarkerSelectionHasOneElement() {
        return list.getSelectionModel().getSelectedItems().size() == 1;
    }

    /**
     * Returns null unless exactly one marker is selected, so callers must check for null.
     */
    public Marker getSelectedMarker() {
        if (!isMarkerSelectionHasOneElement()) {
            return null;
        }
        return list.getSelectionModel().getSelectedItem();
    }

    @FXML
    private void handleToggleSortingName(ActionEvent actionEvent) {
        // Each click cycles the key: the first gives ASC, the second DESC, and the third NONE,
        // which hides the arrow.
        markerComparator.toggleNameSorting();
        sort();
    }

    @FXML
    private void handleToggleSortingEssence(ActionEvent actionEvent) {
        markerComparator.toggleEssenceSorting();
        sort();
    }

    @FXML
    private void handleToggleSortingSubstance(ActionEvent actionEvent) {
        markerComparator.toggleSubstanceSorting();
        sort();
    }

    @FXML
    private void handleToggleSortingVitality(ActionEvent actionEvent) {
        markerComparator.toggleVitalitySorting();
        sort();
    }

    @SuppressWarnings("unused")
    private void handleFilterTextChanged(Observable observable, String oldValue, String newValue) {
        // Reads the field rather than newValue and trims it, so whitespace-only text such as "  "
        // becomes "" and shows the full list.
        String key = filter.getText().trim();
        List<Marker> result;
        if (key.equals("")) {
            result = markerService.getMarkerList();
        } else {
            result = markerService.filterByKey(key);
        }
        // The service's result replaces the items in whatever order it returns, so sort reapplies
        // the current orders afterwards.
        list.getItems().setAll(result);
        sort();
    }

    @FXML
    private void handleClearSorting(ActionEvent actionEvent) {
        // With every key at NONE the comparator reports each pair as equal and all four arrows are
        // hidden.
        markerComparator.clearOrders();
        sort();
    }

    @FXML
    private void handleMouseClicked(MouseEvent mouseEvent) {
        // Only a double click triggers focusing; single clicks just change the selection.
        if (mouseEvent.getClickCount() == 2) {
            mapperModel.handleFocusMarker(null);
        }
    }

    enum SortOrder {
        NONE, DESC, ASC;

        /**
         * Cycles NONE to ASC to DESC and back to NONE; any other input, including null, yields
         * NONE.
         */
        public static SortOrder nextSortOrder(SortOrder sortOrder) {
            if (NONE.equals(sortOrder)) {
                return ASC;
            }
            if (ASC.equals(sortOrder)) {
                return DESC;
            }
            return NONE;
        }
    }

    /**
     * Compares by name, then essence, then substance, then vitality, and the first non-zero result
     * wins. A key set to NONE contributes 0, so the next key decides. For example, with name NONE
     * and essence ASC, markers with essence "3" and "5" compare as -1.
     */
    private static class MarkerComparator implements Comparator<Marker> {
        private SortOrder name;
        private SortOrder essence;
        private SortOrder substance;
        private SortOrder vitality;

        public void clearOrders() {
            this.name = SortOrder.NONE;
            this.essence = SortOrder.NONE;
            this.substance = SortOrder.NONE;
            this.vitality = SortOrder.NONE;
        }

        public void toggleNameSorting() {
            this.name = SortOrder.nextSortOrder(name);
        }

        public void toggleEssenceSorting() {
            this.essence = SortOrder.nextSortOrder(essence);
        }

        public void toggleSubstanceSorting() {
            this.substance = SortOrder.nextSortOrder(substance);
        }

        public void toggleVitalitySorting() {
            this.vitality = SortOrder.nextSortOrder(vitality);
        }

        public SortOrder getName() {
            return name;
        }

        public SortOrder getEssence() {
            return essence;
        }

        public SortOrder getSubstance() {
            return substance;
        }

        public SortOrder getVitality() {
            return vitality;
        }

        @Override
        public int compare(Marker o1, Marker o2) {
            int result;

            result = compareName(o1, o2);
            if (result != 0) {
                return result;
            }

            result = compareNumber(o1.getEssence(), o2.getEssence(), getEssence());
            if (result != 0) {
                return result;
            }

            result = compareNumber(o1.getSubstance(), o2.getSubstance(), getSubstance());
            if (result != 0) {
                return result;
            }

            result = compareNumber(o1.getVitality(), o2.getVitality(), getVitality());

            return result;
        }

        /**
         * Compares the labels of the markers' types with String.compareTo, which is case-sensitive
         * and lexicographic; DESC swaps the operands.
         */
        private int compareName(Marker o1, Marker o2) {
            if (getName().equals(SortOrder.NONE)) {
                return 0;
            }
            if (getName().equals(SortOrder.ASC)) {
                return o1.getType().getLabel().compareTo(o2.getType().getLabel());
            }
            return o2.getType().getLabel().compareTo(o1.getType().getLabel());
        }

        // Non-numeric values are treated as equal
        private int compareNumber(String o1, String o2, SortOrder sortOrder) {
            // Parses both values as int, so "10" sorts after "9" in ASC, unlike a plain string
            // compare. Integer.parseInt also throws NumberFormatException on null, so a null value
            // also yields 0.
            if (sortOrder.equals(SortOrder.NONE)) {
                return 0;
            }
            int o1e;
            int o2e;
            try {
                o1e = Integer.parseInt(o1);
                o2e = Integer.parseInt(o2);
                if (sortOrder.equals(SortOrder.ASC)) {
                    return Integer.compare(o1e, o2e);
                }
            } catch (NumberFormatException e) {
                return 0;
            }
            // Reached only for DESC, because NONE returns early and ASC returns inside the try.
            return Integer.compare(o2e, o1e);
        }
    }


}
